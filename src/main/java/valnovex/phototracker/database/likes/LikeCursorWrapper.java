/*
 * Builds a TrackLike from the current row: the liked track's UUID, a User carrying only uuid, name
 * and full name, and the like's time stamps and active flag. track_uuid and user_uuid must both be
 * non-NULL, since UUID.fromString throws on null.
 */
package valnovex.phototracker.database.likes;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.User;

/**
 * Builds a TrackLike from one row of LikeDbHelper.query. It needs the joined name and full_name
 * columns.
 */
public class LikeCursorWrapper extends BaseCursorWrapper {

    public LikeCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        TrackLike like = new TrackLike();
        like.setTrackUUID(UUID.fromString(getString(getColumnIndex("track_uuid"))));
        User user = new User(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        like.setUser(user);
        like.setTimeStamp(getDateNull("time_stamp"));
        like.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        like.setActive(getInt(getColumnIndex("active")));

        return like;
    }
}
