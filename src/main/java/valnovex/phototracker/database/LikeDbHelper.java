/*
 * Stores and reads track likes in the Likes table, one row per track and liking user. Reads go
 * through getLikesWithWhereClause, which runs a Likes query left-joined to Users and converts each
 * row with LikeCursorWrapper. The count method instead joins Likes to Tracks and limits the result
 * to tracks of the current user. One shared instance comes from get(), and every operation fetches
 * the operation database from DbSchemaHelper.
 */
package valnovex.phototracker.database;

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

import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class LikeDbHelper {

    private static final String TAG = "LikeDbHelper";
    /**
     * Lazily created singleton; later get() calls return it whatever Context they pass.
     */
    private static LikeDbHelper userDbHelper;

    private Context mContext;


    public static LikeDbHelper get(Context context) {
        if (userDbHelper == null) {
            userDbHelper = new LikeDbHelper(context);
        }
        return userDbHelper;
    }

    private LikeDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    private static ContentValues getContentValues(TrackLike obj) {

        ContentValues values = new ContentValues();
        values.put("track_uuid", obj.getTrackUUID().toString());
        values.put("user_uuid", obj.getUser().getUUID().toString());
        // Stored as epoch milliseconds, or as NULL when the like has no timestamp.
        values.put("time_stamp", Utils.isNull(obj.getTimeStamp()) ? null : obj.getTimeStamp().getTime());
        values.put("server_time_stamp", obj.getServerTimeStamp());
        values.put("active", obj.getActive());

        return values;
    }

    public List<TrackLike> getLikes() {
        // A null clause and null args select every like of every track.
        return getLikesWithWhereClause(null,null);
    }


    public List<TrackLike> getLikes(UUID trackUUID) {
        return getLikesWithWhereClause("track_uuid=?",
                new String[]{trackUUID.toString()});
    }


    /**
     * A like counts as active when its flag is 1 or NULL, so rows stored without the flag are
     * included.
     */
    public List<TrackLike> getActiveLikes(UUID trackUUID) {
        return getLikesWithWhereClause("track_uuid=? AND " +
                        "(Likes.active=? OR " +
                        "Likes.active is null )",
                new String[]{trackUUID.toString(), String.valueOf(1)});
    }

    /**
     * An exception while reading is logged and ends the loop, and the likes read so far are
     * returned. The cursor is closed in every case.
     */
    public List<TrackLike> getLikesWithWhereClause(String whereClause, String [] whereArgs) {
        List<TrackLike> likes = new ArrayList<>();

        LikeCursorWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                likes.add(cursor.getTrackLike());
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            Log.d(TAG, "getLikesWithWhereClause: " + ex.toString());
        } finally {
            cursor.close();
        }
        return likes;
    }

    public long getLikesCount(long defCount) {
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        // A user without a UUID is treated the same as no user.
        boolean hasUser = !Utils.isNull(currentUser) && !Utils.isNull(currentUser.getUUID());
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            // With a user, counts likes on tracks that have no owner or belong to that user.
            // Without one, it counts only likes on ownerless tracks, and the query then has no
            // placeholder, so the args are null.
            String sql =
                    "select count(*)" +
                            " from Likes inner join Tracks on" +
                            " Likes.track_uuid=Tracks.uuid" +
                            " where " + (hasUser ? getTrackUserWhereClause() : "Tracks.user_uuid is null");
            return DatabaseUtils.longForQuery(db, sql,
                    hasUser ? new String[]{currentUser.getUUID().toString()} : null);
        } catch (Exception ex) {
            Log.e(TAG, "getLikesCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    public void insert(TrackLike obj) {
        // Overwrites any caller timestamp with the current device time before writing.
        obj.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = getContentValues(obj);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Likes", null, values);
    }

    public void delete(TrackLike obj) {
        // Matches on the track and user pair, so every row stored for that pair is removed.
        DbSchemaHelper.get(mContext).getOperationDatabase().delete("Likes",
                "track_uuid=? AND user_uuid=?",
                new String[]{obj.getTrackUUID().toString(), obj.getUser().getUUID().toString()});
    }

    private LikeCursorWrapper query(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        // name and full_name are unqualified and come from the joined Users row. The left join
        // keeps likes whose user has no Users row, with those two columns NULL. There is no ORDER
        // BY, so rows come back in whatever order SQLite returns.
        String sql =
                "select Likes.*, name, " +
                        "full_name" +
                        " from "
                        + "Likes"
                        + " left join Users on Likes.user_uuid = Users.uuid"
                        + (StringUtils.isNullOrBlank(whereClause) ? "" : (" where " + whereClause));
        Cursor cursor = db.rawQuery(
                sql, whereArgs);
        return new LikeCursorWrapper(cursor);

    }

    private String getTrackUserWhereClause() {
        // track has no user or belongs to the current user
        return "(Tracks.user_uuid is null  OR Tracks.user_uuid= ? )";
    }

}
