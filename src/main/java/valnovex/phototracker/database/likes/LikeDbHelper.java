/*
 * Stores and reads track likes in the local Likes table, joining Users to add the liker's name and
 * full name. Reads go through getLikesWithWhereClause, which calls query and turns each cursor row
 * into a TrackLike. getLikesCount instead counts with SQL over Likes joined to Tracks. insert
 * stamps the like with the current time before writing it; delete removes a like by track and
 * user.
 */
package valnovex.phototracker.database.likes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Process-wide singleton obtained through get, holding only the application context.
 */
public class LikeDbHelper {
    private static final String TAG = "LikeDbHelper";

    private static LikeDbHelper userDbHelper;
    private Context mContext;

    private LikeDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Lazily creates the single instance without locking; later calls ignore the context argument.
     */
    public static LikeDbHelper get(Context context) {
        if(userDbHelper == null) {
            userDbHelper = new LikeDbHelper(context);
        }
        return userDbHelper;
    }

    /**
     * time_stamp is stored as epoch milliseconds, or as SQL null when the like has no timestamp.
     */
    private static ContentValues getContentValues(TrackLike like) {
        ContentValues values = new ContentValues();

        values.put("track_uuid", like.getTrackUUID().toString() );
        values.put("user_uuid", like.getUser().getUUID().toString());
        values.put("time_stamp", Utils.isNull(like.getTimeStamp()) ? null : Long.valueOf(like.getTimeStamp().getTime()));
        values.put("server_time_stamp", like.getServerTimeStamp());
        values.put("active", like.getActive());

        return values;
    }

    // tracks without an owner or owned by the given user
    private String getTrackUserWhereClause() {
        return "(Tracks.user_uuid is null " +
                " OR Tracks.user_uuid= ? )";
    }

    /**
     * Unlike the friends query, the clause is appended as given and whereArgs are only bound to
     * its placeholders.
     */
    private LikeCursorWrapper query(String whereClause, String[] whereArgs) {
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        String sqlQuery =
                "select Likes.*, name, full_name from " +
                "Likes" +
                " left join Users on " +
                "Likes.user_uuid" +
                " = " +
                "Users.uuid";

        if (!StringUtils.isNullOrBlank(whereClause))
            sqlQuery = sqlQuery + " where " + whereClause;

        Cursor cursor = database.rawQuery(
                sqlQuery, whereArgs);

        return new LikeCursorWrapper(cursor);
    }

    public void delete(TrackLike like) {
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();

        database.delete("Likes",
                "track_uuid=? AND " +
                "user_uuid=?",
                new String[] {
                        like.getTrackUUID().toString(),
                        like.getUser().getUUID().toString() });
    }

    /**
     * A like whose active column is null counts as active along with those equal to ACTIVE.
     */
    public List<TrackLike> getActiveLikes(UUID UUID) {
        return getLikesWithWhereClause(
                "track_uuid=?" +
                        " AND (Likes.active=?" +
                        " OR Likes.active is null )",
                new String[] {
                        UUID.toString(),
                        String.valueOf(DbSchema.ACTIVE)
                });
    }

    /**
     * No where clause and no bind arguments, so every like in the table is returned, unordered.
     */
    public List<TrackLike> getLikes() {
        return getLikesWithWhereClause(null,null);
    }

    public List<TrackLike> getLikes(UUID UUID) {
        return getLikesWithWhereClause(
                "track_uuid=?",
                new String[] {
                        UUID.toString()
                });
    }

    /**
     * Counts likes of any user on tracks that have no owner or are owned by the current user,
     * optionally narrowed to one track type. Any exception yields defaultCount.
     */
    public long  getLikesCount(Track.TrackTypes trackType, long defaultCount) {
        long result = 0;

        CurrentUser currentUser = CurrentUser.get(mContext);
        User currentUserObj = currentUser.getCurrentUser();

        try {

            String sqlString =
                    "select count(*) from " +
                    "Likes inner join Tracks" +
                    " on Likes.track_uuid" +
                    "=Tracks.uuid" +
                    " where " + getTrackUserWhereClause();

            List<String> args = new ArrayList<>();
            // When no user or UUID is available, an empty string is bound instead so the single
            // owner placeholder still gets a value.
            if (Utils.isNull(currentUserObj) || Utils.isNull(currentUserObj.getUUID())) {
                args.add("");
            } else
                args.add(currentUserObj.getUUID().toString());

            // The type argument is added after the user argument, matching the order of the
            // placeholders in the SQL. A null trackType counts all types.
            if (!Utils.isNull(trackType)) {
                sqlString += " AND Tracks.track_type=?";
                args.add(trackType.getValue().toString());
            }

            result = DatabaseUtils.longForQuery(
                    DbSchemaHelper.get(mContext).getOperationDatabase(),
                    sqlString,
                    args.toArray(new String[0]));

        } catch(Exception e) {
            result = defaultCount;
            Log.e(TAG, "getLikesCount error occurred, returned def value. " + e.toString());
        }
        return result;
    }

    /**
     * Read errors are logged and the likes read so far are returned; the cursor is closed in every
     * case.
     */
    public List<TrackLike> getLikesWithWhereClause(String whereClause, String[] whereArgs) {
        List<TrackLike> likeList = new ArrayList<>();

        LikeCursorWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                TrackLike like = (TrackLike) cursor.getObject();
                likeList.add(like);
                cursor.moveToNext();
            }
        } catch(Exception e) {
            Log.d(TAG, "getLikesWithWhereClause: " + e.toString());
        } finally {
            cursor.close();
        }

        return likeList;
    }

    public void insert(TrackLike like) {
        // Overwrites the caller's like timestamp with the current time before building the row.
        like.setTimeStamp(Calendar.getInstance().getTime());
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();

        ContentValues values = getContentValues(like);

        database.insert("Likes", null, values);
    }

}
