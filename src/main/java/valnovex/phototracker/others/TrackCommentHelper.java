/*
 * Builds new TrackComment objects for the current user and checks whether that user has already
 * commented. createCommentObject rejects blank text, and createBlankCommentObject passes an empty
 * string. Both then go through createCommentObjectInner, which returns null when the track UUID,
 * context, text or current user is missing. Otherwise it sets the location, user, active flag,
 * current time, default time zone ID and NOT_SYNC. Nothing is saved here; callers get an object to
 * store.
 */
package valnovex.phototracker.others;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackCommentHelper {

    public static TrackComment createCommentObject(UUID trackUUID, String comment, String photoName, double latitude, double longitude, Context context) {

        // Null or blank text returns null, so callers must handle a null result.
        if (StringUtils.isNullOrBlank(comment)) {
            return null;
        }
        return createCommentObjectInner(trackUUID, comment, photoName, latitude, longitude, context);
    }

    public static TrackComment createBlankCommentObject(UUID trackUUID, String photoName, double latitude, double longitude, Context context) {
        return createCommentObjectInner(trackUUID, StringUtils.EMPTY_STRING, photoName, latitude, longitude, context);
    }

    private static TrackComment createCommentObjectInner(UUID trackUUID, String comment, String photoName, double latitude, double longitude, Context context) {

        if (Utils.isNull(trackUUID) ||
            Utils.isNull(context) ||
            Utils.isNull(comment))
            return null;

        TrackComment trackComment = new TrackComment();

        trackComment.setTrackUUID(trackUUID);
        trackComment.setComment(comment);
        trackComment.setLatitude(latitude);
        trackComment.setLongitude(longitude);
        // The current user is looked up after the other fields are set. If none is found, the
        // half-built object is dropped and null is returned.
        User user = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(user)) {
            return null;
        }
        trackComment.setUser(user);

        trackComment.setActive(DbSchema.ACTIVE);
        // The wall-clock time is stored together with the device's default time zone ID, so the
        // local time can be rebuilt later.
        trackComment.setTimeStamp(Calendar.getInstance().getTime());
        trackComment.setTimeZone(TimeZone.getDefault().getID());
        trackComment.setSync(DbSchema.NOT_SYNC);
        trackComment.setPhotoName(photoName);

        return trackComment;
    }

    /**
     * Returns false for a null or empty list, a null context or no current user. Otherwise it
     * returns true as soon as any comment's user UUID equals the current user's UUID.
     */
    public static boolean isCurrentUserCommented(List<TrackComment> comments, Context context) {
        if (Utils.isNull(comments))
            return false;

        if (Utils.isNull(context))
            return false;

        User user = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(user)) {
            return false;
        }
        for (TrackComment trackComment : comments) {
            if (user.getUUID().equals(trackComment.getUser().getUUID()))
                return true;
        }
        return false;
    }

}
