/*
 * Maps the current cursor row to a TrackComment, building its author from the joined user columns.
 * Stored strings are turned back into UUIDs, a Translation and a date.
 */
package valnovex.phototracker.database.comments;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;

/**
 * Reads one row of CommentDbHelper.query: the Comments columns plus the user's name and
 * full_name. The comment level is set later, when the helper orders the comment tree.
 */
public class CommentCursorWrapper extends BaseCursorWrapper {

    public CommentCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        // UUID.fromString throws on a null or malformed value, so every row needs a valid uuid;
        // the other id columns go through getUUID instead.
        TrackComment trackComment = new TrackComment(UUID.fromString(getString(getColumnIndex("uuid"))));
        trackComment.setTrackUUID(getUUID(getString(getColumnIndex("track_uuid"))));
        // Only the author's id, name and full name come from this row; the other User fields keep
        // their defaults.
        User user = new User(getUUID(getString(getColumnIndex("user_uuid"))));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        trackComment.setUser(user);
        trackComment.setParentCommentUUID(getUUID(getString(getColumnIndex("parent_comment_uuid"))));
        trackComment.setComment(getString(getColumnIndex("comment")));
        // The comment_translated column holds Translation JSON, which fromJsonNoException parses.
        trackComment.setCommentTranslated(AppGson.get().fromJsonNoException(getString(getColumnIndex("comment_translated")), Translation.class));
        // getDateNull takes the column name, while the other getters here take a column index.
        trackComment.setTimeStamp(getDateNull("time_stamp"));
        trackComment.setTimeZone(getString(getColumnIndex("time_zone")));
        trackComment.setPhotoName(getString(getColumnIndex("photo_name")));
        trackComment.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        trackComment.setActive(getInt(getColumnIndex("active")));
        trackComment.setLatitude(getDouble(getColumnIndex("latitude")));
        trackComment.setLongitude(getDouble(getColumnIndex("longitude")));
        trackComment.setSync(getInt(getColumnIndex("sync")));
        return trackComment;
    }
}
