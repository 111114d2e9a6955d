/*
 * Stores and reads photo likes in the PhotoLikes table. A like is identified by its track, user
 * and photo name together, so delete matches all three. List reads join Users to get the liker's
 * names, while getPhotoLikesCount joins Tracks to filter by track owner. insert stamps the current
 * time on the like before writing it.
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

import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class PhotoLikeDbHelper {

    private static final String TAG = "PhotoLikeDbHelper";

    private Context mContext;

    /**
     * One shared instance, created on the first call to get; later context arguments are ignored.
     */
    private static PhotoLikeDbHelper photoLikeDbHelper = null;

    public static PhotoLikeDbHelper get(Context context) {
        if (photoLikeDbHelper == null) {
            photoLikeDbHelper = new PhotoLikeDbHelper(context);
        }
        return photoLikeDbHelper;
    }

    private PhotoLikeDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The track UUID, the user and the user's UUID must be non-null. time_stamp is epoch
     * milliseconds, or SQL NULL when unset.
     */
    private static ContentValues getContentValues(TrackPhotoLike photoLike) {
        ContentValues values = new ContentValues();
        values.put("track_uuid", photoLike.getTrackUUID().toString());
        values.put("user_uuid", photoLike.getUser().getUUID().toString());
        values.put("photo_name", photoLike.getPhotoName());
        values.put("time_stamp", Utils.isNull(photoLike.getTimeStamp())? null: photoLike.getTimeStamp().getTime());
        values.put("server_time_stamp", photoLike.getServerTimeStamp());
        values.put("active", photoLike.getActive());
        return values;
    }


    public List<TrackPhotoLike> getPhotoLikes() {
        return getPhotoLikesWithWhereClause(null, null);
    }

    /**
     * trackUUID must not be null, because toString is called on it.
     */
    public List<TrackPhotoLike> getPhotoLikes(UUID trackUUID) {
        return getPhotoLikesWithWhereClause("track_uuid"+"=?", new String[] {trackUUID.toString()});
    }

    /**
     * An exception while reading rows is logged, and the likes built so far are returned. The
     * cursor is always closed.
     */
    public List<TrackPhotoLike> getPhotoLikesWithWhereClause(String whereClause, String[] whereArgs) {
        List<TrackPhotoLike> trackLocations = new ArrayList<>();
        PhotoLikeCursorWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TrackPhotoLike photoLike = cursor.getPhotoLike();
                trackLocations.add(photoLike);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getPhotoLikesWithWhereClause: " + e.toString());
        } finally {
            cursor.close();
        }
        return trackLocations;
    }

    /**
     * Counts likes on tracks owned by the current user, plus likes on tracks with no owner. Without
     * a current user or its UUID, only likes on tracks with no owner are counted. Any error inside
     * the try returns defaultValue.
     */
    public long getPhotoLikesCount(long defaultValue) { // for current user
        // This lookup sits outside the try, so an exception from CurrentUser propagates instead of
        // returning defaultValue. With a user, the filter becomes "(Tracks.user_uuid is null OR
        // Tracks.user_uuid= ?)" with one bound UUID. Because of the inner join, likes whose track
        // has no Tracks row are never counted.
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        boolean hasUser = !Utils.isNull(currentUser) && !Utils.isNull(currentUser.getUUID());
        try {
            SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
            String sql = "select count(*) from PhotoLikes "+
                         "inner join Tracks on PhotoLikes.track_uuid=Tracks.uuid "+
                         "where "+(hasUser ? getTrackUserWhereClause() : "Tracks.user_uuid is null");
            // The argument array must match the clause: one UUID for its single placeholder, or
            // null for the "is null" clause, which has no placeholder.
            String whereArgs[] = hasUser ? new String[] {currentUser.getUUID().toString() } : null;
            long count = DatabaseUtils.longForQuery(database, sql, whereArgs);
            return count;
        } catch (Exception e) {
            Log.e(TAG, "getPhotoLikesCount error occurred, returned def value. "+e.toString());
            return defaultValue;
        }
    }

    public void insert(TrackPhotoLike photoLike){
        // Overwrites any time stamp already on the passed object with the current time, and the
        // caller sees that change.
        photoLike.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = getContentValues(photoLike);
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        database.insert("PhotoLikes", null, values);
    }

    public void delete(TrackPhotoLike photoLike){
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        // A row is removed only when track, user and photo name all match.
        database.delete("PhotoLikes",
                "track_uuid" + " =? AND "+"user_uuid"+"=? AND " + "photo_name" + "=?",
                new String[] {photoLike.getTrackUUID().toString(), photoLike.getUser().getUUID().toString(), photoLike.getPhotoName()});
    }

    private PhotoLikeCursorWrapper query(String whereClause, String whereArgs[]) {
        // name and full_name are unqualified and come from Users. The left join keeps likes by
        // users who are missing from Users. There is no order by, so row order is whatever SQLite
        // returns.
        String query = "select PhotoLikes.*, "+
                "name, "+
                "full_name"+
                " from PhotoLikes "+
                "left join Users on PhotoLikes.user_uuid = Users.uuid"+
                (StringUtils.isNullOrBlank(whereClause) ? "" : " where " + whereClause);
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        Cursor cursor = database.rawQuery(query, whereArgs);
        return new PhotoLikeCursorWrapper(cursor);
    }
    private String getTrackUserWhereClause() {
        // The parentheses keep the OR as a single condition. Likes on tracks with no owner are
        // therefore counted together with the current user's tracks.
        return "(Tracks.user_uuid is null "+" OR Tracks.user_uuid"+ "= ? )";
    }
}
