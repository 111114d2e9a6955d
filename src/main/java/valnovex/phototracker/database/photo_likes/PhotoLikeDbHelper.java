/*
 * Reads, counts, inserts and deletes photo likes in the PhotoLikes table through the operation
 * database from DbSchemaHelper. Reads go through query, which left-joins Users so each row also
 * carries the liker's name and full_name. getPhotoLikesWithWhereClause then walks the resulting
 * cursor into TrackPhotoLike objects. A like is identified by its track, user and photo name
 * together, and delete uses that key. Counting joins Tracks instead and limits the result to
 * tracks visible to the current user.
 */
package valnovex.phototracker.database.photo_likes;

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
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class PhotoLikeDbHelper {
    private static final String TAG = "PhotoLikeDbHelper";

    private Context mContext;

    /**
     * Created by the first get call and reused afterwards; the context passed to any later call is
     * ignored.
     */
    private static PhotoLikeDbHelper photoLikeDbHelper;

    private PhotoLikeDbHelper(Context context) {
        // Holding the application context means the static instance keeps no reference to the
        // caller's activity or service.
        mContext = context.getApplicationContext();
    }

    public static PhotoLikeDbHelper get(Context context) {
        if( photoLikeDbHelper == null ) {
            photoLikeDbHelper = new PhotoLikeDbHelper(context);
        }
        return photoLikeDbHelper;
    }

    private static ContentValues getContentValues(TrackPhotoLike trackPhotoLike) {
        ContentValues values = new ContentValues();
        // Both the track UUID and the user's UUID must be non-null, since toString is called on
        // them unchecked.
        values.put("track_uuid", trackPhotoLike.getTrackUUID().toString());
        values.put("user_uuid", trackPhotoLike.getUser().getUUID().toString());
        values.put("photo_name", trackPhotoLike.getPhotoName());
        // Stored as epoch milliseconds, or SQL NULL when the like has no time stamp yet.
        values.put("time_stamp", Utils.isNull(trackPhotoLike.getTimeStamp()) ? null : trackPhotoLike.getTimeStamp().getTime());
        values.put("server_time_stamp", trackPhotoLike.getServerTimeStamp());
        values.put("active", trackPhotoLike.getActive());
        return values;
    }

    /**
     * Binds one argument and matches tracks with no owner or owned by that user; the outer
     * parentheses keep the OR from absorbing predicates ANDed after it.
     */
    private String getTrackUserWhereClause() {
        return "(" + "Tracks.user_uuid is null " +
                " OR " + "Tracks.user_uuid= ? " + ")";
    }

    private PhotoLikeCursorWrapper query(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        // The left join keeps likes whose user row is missing, with name and full_name null; a
        // null or blank whereClause drops the WHERE, and whereArgs must match whatever
        // placeholders remain.
        String selectQuery = "select PhotoLikes.*, name, full_name" +
                " from PhotoLikes" +
                " left join Users on PhotoLikes.user_uuid = Users.uuid" +
                (StringUtils.isNullOrBlank(whereClause) ? "" : " where " + whereClause);
        Cursor cursor = db.rawQuery(selectQuery, whereArgs);
        return new PhotoLikeCursorWrapper(cursor);
    }

    public void delete(TrackPhotoLike photoLike) {
        // All three parts of the key must match, so a user's like on one photo is removed without
        // touching their likes on other photos of the track.
        DbSchemaHelper.get(mContext).getOperationDatabase().delete("PhotoLikes",
                "track_uuid =? AND user_uuid=? AND photo_name=?",
                new String[]{photoLike.getTrackUUID().toString(), photoLike.getUser().getUUID().toString(), photoLike.getPhotoName()});
    }

    public List<TrackPhotoLike> getPhotoLikes() {
        return getPhotoLikesWithWhereClause(null, null);
    }

    public List<TrackPhotoLike> getPhotoLikes(UUID trackUUID) {
        return getPhotoLikesWithWhereClause("track_uuid=?",
                new String[]{trackUUID.toString()});
    }

    public long getPhotoLikesCount(Track.TrackTypes trackType, long defaultValue) {
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        try {
            // A missing user or a user without a UUID both count only likes on ownerless tracks
            // and bind no user argument.
            String userUUID = (Utils.isNull(currentUser) || Utils.isNull(currentUser.getUUID()) ? null : currentUser.getUUID().toString());
            String selectQuery = "select count(*) from PhotoLikes" +
                                " inner join Tracks on PhotoLikes.track_uuid=Tracks.uuid" +
                                " where " + (userUUID == null ? "Tracks.user_uuid is null" : getTrackUserWhereClause());
            // Arguments are collected in placeholder order: the user UUID for the track-owner
            // clause first, then the track type value.
            List<String> whereArgs = new ArrayList<>();
            if( userUUID != null ) {
                whereArgs.add(userUUID);
            }
            // A null trackType counts likes across all track types.
            if( !Utils.isNull(trackType) ) {
                // add track type predicate
                selectQuery += " AND Tracks.track_type=?";
                whereArgs.add(trackType.getValue().toString());
            }
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.longForQuery(db, selectQuery, whereArgs.toArray(new String[0]));
        } catch (Exception e) {
            Log.e(TAG, "getPhotoLikesCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    public List<TrackPhotoLike> getPhotoLikesWithWhereClause(String whereClause, String[] whereArgs) {
        List<TrackPhotoLike> trackLikes = new ArrayList<>();
        // query runs outside the try, so a failing rawQuery reaches the caller; only errors while
        // reading rows are caught, and then the likes read so far are returned.
        PhotoLikeCursorWrapper cursor = query(whereClause, whereArgs);
        try {
            // On an empty result moveToFirst leaves isAfterLast true, so the loop is skipped and
            // an empty list comes back.
            cursor.moveToFirst();
            while( !cursor.isAfterLast() ) {
                trackLikes.add((TrackPhotoLike) cursor.getObject());
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getPhotoLikesWithWhereClause: " + e.toString());
        } finally {
            cursor.close();
        }
        return trackLikes;
    }

    public void insert(TrackPhotoLike photoLike) {
        // The current time is written onto the caller's object itself, so after the call it holds
        // the stored time stamp.
        photoLike.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = getContentValues(photoLike);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("PhotoLikes", null, values);
    }

}
