/*
 * Builds a TrackPhotoLike from the current row: the track UUID, the liked photo by file name, a
 * User with uuid, name and full name, and the like's time stamps and active flag. track_uuid and
 * user_uuid must be non-NULL, since UUID.fromString throws on null.
 */
package valnovex.phototracker.database.photo_likes;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;

public class PhotoLikeCursorWrapper extends BaseCursorWrapper {

    public PhotoLikeCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * name and full_name come from the Users left join and are NULL when the user has no Users
     * row.
     */
    @Override
    public Object getObject() {
        TrackPhotoLike photoLike = new TrackPhotoLike();
        photoLike.setTrackUUID(UUID.fromString(getString(getColumnIndex("track_uuid"))));

        User user = new User(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        photoLike.setUser(user);

        // A like points at one photo of a track by its photo_name, not by a UUID.
        photoLike.setPhotoName(getString(getColumnIndex("photo_name")));
        photoLike.setTimeStamp(getDateNull("time_stamp"));
        photoLike.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        photoLike.setActive(getInt(getColumnIndex("active")));
        return photoLike;
    }
}
