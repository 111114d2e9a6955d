/*
 * Builds violation-report e-mails for content shown in the app. Each report method takes one model
 * object, returns early when it is null, and writes a localized subject plus a details string of
 * identifying fields. Optional fields such as a comment, Flickr id or URL, or track id are left
 * out when blank or null. reportViolation then adds an edition suffix to the title. It wraps the
 * details between separator lines, appends the suffixes from EMailUtils and EMailTrackUtils, and
 * passes the whole message to EMailHelper.sendEMail.
 */
package valnovex.phototracker;

import android.content.Context;

import valnovex.phototracker.firebase.DonationMessage;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.model.BasePhoto;
import valnovex.phototracker.model.MapPlaceInfo;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.EMailHelper;
import valnovex.phototracker.utils.EMailUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;

import static valnovex.phototracker.utils.Utils.isNull;

public class ReportViolationHelper {

    public static void reportDonationMessage( DonationMessage message, Context context) {
        if (isNull(message)) return;
        String subject = context.getString(R.string.donation_message_violation);
        String details = "";
        details += "\nAuthor: " + message.getAuthorName() +
                   "\nMessage: " + message.getMessage();
        reportViolation(subject, details, context);
    }

    public static void reportFlickrPhoto(FlickrPhoto photo, Context context) {
        if (isNull(photo)) return;
        String subject = context.getString(R.string.photo_violation);
        String details = "";
        // FlickrHelper.getPhotoUrl is called twice, once for the blank test and once for the text,
        // so the URL line appears only when it is non-blank.
        details += "\nName: " + photo.getName() +
                (StringUtils.isNullOrBlank(photo.getComment()) ? "" : "\nComment: " + photo.getComment() ) +
                (StringUtils.isNullOrBlank(photo.getFlickrPhotoid()) ? "" : "\nFlickr id: " + photo.getFlickrPhotoid() ) +
                (StringUtils.isNullOrBlank(FlickrHelper.getPhotoUrl(photo, context)) ? "" : "\nFlickr Url: " + FlickrHelper.getPhotoUrl(photo, context) );
        reportViolation(subject, details, context);
    }

    public static void reportMapPlaceInfo(MapPlaceInfo placeInfo, Context context) {
        if (isNull(placeInfo)) return;
        String subject = context.getString(R.string.map_place_info_violation);
        String details = "";
        details += "\nPlace_id: " + placeInfo.getPlace_id().toString() +
                   "\nDisplay_name: " + placeInfo.getDisplay_name();
        reportViolation(subject, details, context);
    }

    public static void reportPOI(POI poi, Context context) {
        if (isNull(poi)) return;
        String subject = context.getString(R.string.poi_violation);
        String details = "";
        details += "\nPOI id: " + poi.getUUID().toString() +
                   "\nPOI description: " + poi.getDescription();
        reportViolation(subject, details, context);
    }

    /**
     * Dispatches on the runtime type. Any BasePhoto that is neither a TrackPhoto nor a FlickrPhoto
     * sends nothing, and track is used only for TrackPhoto.
     */
    public static void reportPhoto(BasePhoto photo, Track track, Context context) {
        if (isNull(photo)) return;
        if (photo instanceof TrackPhoto) {
            reportTrackPhoto((TrackPhoto)photo, track, context);
        } else if (photo instanceof FlickrPhoto) {
            reportFlickrPhoto((FlickrPhoto)photo, context);
        }
    }

    public static void reportTrack(Track track, Context context) {
        if (isNull(track)) return;
        String subject = context.getString(R.string.track_violation);
        String details = "";
        details += "\nTrack id: " + track.getUUID().toString() +
                   "\nTrack comment: " + track.getComment();
        reportViolation(subject, details, context);
    }

    public static void reportTrackComment(TrackComment trackComment, Context context) {
        if (isNull(trackComment)) return;
        String subject = context.getString(R.string.track_comment_violation);
        String details = "";
        details += "\nComment: " + trackComment.getComment() +
                   "\nId: " + trackComment.getUUID().toString() +
                   "\nTrack id: " + trackComment.getTrackUUID().toString();
        reportViolation(subject, details, context);
    }

    public static void reportTrackPhoto(TrackPhoto photo, Track track, Context context) {
        if (isNull(photo)) return;
        String subject = context.getString(R.string.photo_violation);
        String details = "";
        // The track may be null; the track id line is then omitted instead of failing.
        details += "\nName: " + photo.getName() +
                   (StringUtils.isNullOrBlank(photo.getComment()) ? "" : "\nComment: " + photo.getComment() ) +
                   (isNull(track) ? "" : "\nTrack id: " + track.getUUID().toString() );
        reportViolation(subject, details, context);
    }

    public static void reportUser(User user, Context context) {
        if (isNull(user)) return;
        String subject = context.getString(R.string.user_violation);
        String details = "";
        details += "\nUser Name: " + StringUtils.coalesce(user.getFullName(), user.getName()) +
                   "\nUser Id: " + user.getUUID().toString();
        reportViolation(subject, details, context);
    }

    /**
     * The edition suffix is the pro suffix when isProLegalVersion holds. Otherwise it is the
     * illegal-pro suffix when isProVersion holds, and empty in all other cases. The legal check
     * runs first, so it decides whenever both would hold.
     */
    private static void reportViolation(String subject, String details, Context context) {
        if (isNull(context)) return;
        String result = "";
        String proSuffix = "";
        if (ProtectUtils.isProLegalVersion(context)) {
            proSuffix = context.getString(R.string.pro_suffix);
        } else if (ProtectUtils.isProVersion()) {
            proSuffix = context.getString(R.string.pro_illegal_suffix);
        }

        // The details sit between dashed separator lines under a note asking the sender not to
        // edit them, so the reported object stays identifiable.
        EMailHelper.sendEMail(context.getString(R.string.email_title, proSuffix) + ". " + subject,
                result + "\n\n\n-----------------------------------------------------------" + "\n" +
                "Violation object details." + "\n" + "Please don't change information below" +
                "\n-----------------------------------------------------------" + details +
                "\n-----------------------------------------------------------" +
                EMailUtils.getEMailSuffix(context) + EMailTrackUtils.getEMailSuffix(context),
                context);
    }

}
