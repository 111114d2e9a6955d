/*
 * Turns stored Notification records into what the user sees and where a tap leads: message text,
 * icon, descriptor, whether to push it, and the ordered activity intents to open. Most methods
 * switch on the notification type constant from DbSchema. Message text and some intents also read
 * the related track, POI or comment through their database helpers. The intent list is ordered so
 * that the last entry is the screen the user lands on and earlier entries sit behind it.
 * getPendingIntentByIntents packs that list into one back stack for a notification tap, while
 * runMultipleActivities starts the intents one after another; clearNotification marks a record
 * inactive in the notification store.
 */
package valnovex.phototracker.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ThreadUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class NotificationHelper {

    /**
     * Fills the type's string resource with the other user's name and, for track and POI types, a
     * description of the related item read from the database. An unknown type falls through every
     * case and returns the empty string.
     */
    public static String buildMessage(Notification notification, Context context) {
        String result = StringUtils.EMPTY_STRING;
        switch(notification.getNotificationType()) {
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_REQUEST:
                result = context.getResources().getString(R.string.notification_friend_request_string, getUserName(notification));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_APPROVED:
                result = context.getResources().getString(R.string.notification_friend_approved_string, getUserName(notification));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_DECLINE:
                result = context.getResources().getString(R.string.notification_friend_decline_string, getUserName(notification));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_COMMENT:
                // Track types load a light track by the notification's track UUID; if no track is
                // found, getTrackDescription returns "", so the message still formats, only
                // without the details line.
                result = context.getResources().getString(R.string.notification_comment_string, getUserName(notification), getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_LIKE:
                result = context.getResources().getString(R.string.notification_like_string, getUserName(notification), getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK:
                result = context.getResources().getString(R.string.notification_new_track_string, getUserName(notification), getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_TRACK:
                result = context.getResources().getString(R.string.notification_update_track_string, getUserName(notification), getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_REPLY_COMMENT:
                result = context.getResources().getString(R.string.notification_reply_comment_string, getUserName(notification), getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_MESSAGE:
                result = context.getResources().getString(R.string.notification_message_string, getUserName(notification));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_LIKE:
                result = context.getResources().getString(R.string.notification_photo_like_string, getUserName(notification), getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_COMMENT:
                result = context.getResources().getString(R.string.notification_photo_comment_string, getUserName(notification), getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK_ONLINE:
                result = context.getResources().getString(R.string.notification_new_track_online_string, getUserName(notification), getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_GPX_UPLOADED:
                // GPX upload messages take only the track description, with no user name argument.
                result = context.getResources().getString(R.string.notification_gpx_uploaded_string, getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_USER_LOCATION_ONLINE:
                result = context.getResources().getString(R.string.notification_user_location_online_string, getUserName(notification));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_POI:
                // POI types look the POI up with getActivePOIById, so a POI that lookup does not
                // return gives an empty description.
                result = context.getResources().getString(R.string.notification_new_poi_string, getUserName(notification), getPOIDescription(POIDbHelper.get(context).getActivePOIById(notification.getPOIUUID()), context));
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_POI:
                result = context.getResources().getString(R.string.notification_update_poi_string, getUserName(notification), getPOIDescription(POIDbHelper.get(context).getActivePOIById(notification.getPOIUUID()), context));
                break;
        }
        return result;
    }

    /**
     * Loads the record by UUID and delegates to the Notification overload; a null UUID, or a
     * lookup that returns null, leaves the store untouched.
     */
    public static void clearNotification(UUID notificationUUID, Context context) {
        if( Utils.isNull(notificationUUID))
            return;
        Notification notification = NotificationDbHelper.get(context).getNotification(notificationUUID);
        clearNotification(notification, context);
    }

    /**
     * Only an active record is changed and written back; clearing one that is already inactive
     * does no database write.
     */
    public static void clearNotification(Notification notification, Context context) {
        if( Utils.isNull(notification))
            return;
        if(notification.getActive().equals(DbSchema.ACTIVE)) {
            notification.setActive(DbSchema.NOT_ACTIVE);
            NotificationDbHelper.get(context).update(notification);
        }
    }

    /**
     * Maps each type to its NotificationDescriptor; any type not listed gets DEFAULT.
     */
    public static NotificationDescriptor getDescriptorByNotification(Notification notification) {
        NotificationDescriptor result;
        switch(notification.getNotificationType()) {
            case DbSchema.NotificationsTable.NOTIFICATION_COMMENT:
                result = NotificationDescriptor.COMMENT;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_APPROVED:
                result = NotificationDescriptor.USER_ACCEPT;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_LIKE:
                result = NotificationDescriptor.LIKE;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK:
                result = NotificationDescriptor.NEW_TRACK;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_REPLY_COMMENT:
                result = NotificationDescriptor.REPLY_COMMENT;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_DECLINE:
                result = NotificationDescriptor.USER_DECLINE;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_REQUEST:
                result = NotificationDescriptor.USER_ADD;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_MESSAGE:
                result = NotificationDescriptor.MESSAGE;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_LIKE:
                result = NotificationDescriptor.PHOTO_LIKE;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_COMMENT:
                result = NotificationDescriptor.PHOTO_COMMENT;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK_ONLINE:
                result = NotificationDescriptor.NEW_TRACK_LIVE;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_GPX_UPLOADED:
                result = NotificationDescriptor.GPX_UPLOADED;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_USER_LOCATION_ONLINE:
                result = NotificationDescriptor.GPS_CURRENT_LOCATION_SERVICE_LIVE;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_TRACK:
                result = NotificationDescriptor.UPDATE_TRACK;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_POI:
                result = NotificationDescriptor.NEW_POI;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_POI:
                result = NotificationDescriptor.UPDATE_POI;
                break;
            default:
                result = NotificationDescriptor.DEFAULT;
        }
        return result;
    }

    /**
     * Returns a drawable or mipmap resource id for the type. Several types share an icon: both
     * like types use ic_like, the three comment types use ic_comment, and both online types use
     * ic_start_online. Unknown types get the launcher icon.
     */
    public static Integer getIconByNotification(Notification notification) {
        Integer result;
        switch(notification.getNotificationType()) {
            case DbSchema.NotificationsTable.NOTIFICATION_COMMENT:
                result = R.drawable.ic_comment;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_APPROVED:
                result = R.drawable.ic_user_accept_black;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_LIKE:
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_LIKE:
                result = R.drawable.ic_like;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK:
                result = R.drawable.ic_cloud_add;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_REPLY_COMMENT:
                result = R.drawable.ic_comment;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_DECLINE:
                result = R.drawable.ic_user_decline_black;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_REQUEST:
                result = R.drawable.ic_user_add_black;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_MESSAGE:
                result = R.drawable.ic_chat;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_COMMENT:
                result = R.drawable.ic_comment;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK_ONLINE:
                result = R.mipmap.ic_start_online;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_GPX_UPLOADED:
                result = R.drawable.ic_gpx;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_USER_LOCATION_ONLINE:
                result = R.mipmap.ic_start_online;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_TRACK:
                result = R.drawable.ic_cloud_update;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_POI:
                result = R.drawable.ic_info_black;
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_POI:
                result = R.drawable.ic_info_black_small;
                break;
            default:
                result = R.mipmap.ic_launcher;
        }
        return result;
    }

    /**
     * Same as the three-argument overload with mapFollowMeOnly set to false.
     */
    public static List<Intent> getIntentsByNotification(Notification notification, Context context) {
        return getIntentsByNotification(notification, false, context);
    }

    /**
     * Builds the intents in the order they should be stacked, with the target screen last. A null
     * notification or an unlisted type yields an empty list, never null.
     */
    public static List<Intent> getIntentsByNotification(Notification notification, boolean mapFollowMeOnly, Context context) {
        List<Intent> intents = new ArrayList<>();
        if( Utils.isNull(notification))
            return intents;
        switch(notification.getNotificationType()) {
            case DbSchema.NotificationsTable.NOTIFICATION_COMMENT:
                currentNotificationAndCommentAreTheSameTrackPage:
                {
                    // If the commented track is online and TrackerGPSService is running, the
                    // running-track pager is opened instead of the track list filtered to this
                    // notification's track.
                    Intent currentNotificationIntent = (isTrackProcessingInGPSService(notification.getTrackUUID(), context))
                            ? TrackRunningPagerActivity.newIntent(context)
                            : TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context);
                    intents.add(currentNotificationIntent);
                    // The comment list is added after the track page so it opens on top and Back
                    // returns to the track.
                    Intent commentIntent = CommentListActivity.newIntent(notification.getTrackUUID(), context);
                    intents.add(commentIntent);
                }
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_REQUEST:
                // The three friend cases all open UsersActivity with the notification UUID and
                // differ only in the integer argument (1 here, 0 for approved, 2 for declined).
                Intent userAddIntent = UsersActivity.newIntent(notification.getUUID(), 1, context);
                intents.add(userAddIntent);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_APPROVED:
                Intent userAcceptIntent = UsersActivity.newIntent(notification.getUUID(), 0, context);
                intents.add(userAcceptIntent);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_DECLINE:
                Intent userDeclineIntent = UsersActivity.newIntent(notification.getUUID(), 2, context);
                intents.add(userDeclineIntent);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_LIKE:
                currentNotificationAndCommentAreTheSameTrackPage:
                {
                    Intent currentNotificationIntent = (isTrackProcessingInGPSService(notification.getTrackUUID(), context))
                            ? TrackRunningPagerActivity.newIntent(context)
                            : TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context);
                    intents.add(currentNotificationIntent);
                }
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_REPLY_COMMENT:
                // Unlike the comment and like cases, a reply always opens the track list and does
                // not check whether the GPS service is recording the track.
                Intent currentNotificationIntent = TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context);
                intents.add(currentNotificationIntent);
                // The tag decides what opens above the track. A blank tag opens the full comment
                // list. A tag that parses as a UUID is looked up as a comment. Any other tag is
                // passed straight to the comment list.
                if( StringUtils.isNullOrBlank(notification.getTag())) {
                    Intent commentIntent = CommentListActivity.newIntent(notification.getTrackUUID(), context);
                    intents.add(commentIntent);
                } else {
                    if( StringUtils.isValidUUID(notification.getTag())) {
                        UUID commentUUID = StringUtils.toUUID(notification.getTag());
                        TrackComment comment = CommentDbHelper.get(context).getCommentById(commentUUID);
                        // The comment is not in the local database, so the list is opened with the
                        // COMMENT_LOCATION marker plus the comment UUID rather than details read
                        // from a stored comment.
                        if( Utils.isNull(comment)) {
                            Intent commentIntent = CommentListActivity.newIntent(notification.getTrackUUID(), "COMMENT_LOCATION", commentUUID, context);
                            intents.add(commentIntent);
                        } else {
                            if( StringUtils.isNullOrBlank(comment.getPhotoName())) {
                                // comment has no attached photo
                                Intent commentIntent = CommentListActivity.newIntent(notification.getTrackUUID(), context);
                                intents.add(commentIntent);
                            } else if( "COMMENT_LOCATION".equals(comment.getPhotoName())) {
                                // show comment location
                                Intent commentIntent = CommentListActivity.newIntent(notification.getTrackUUID(), "COMMENT_LOCATION", context);
                                intents.add(commentIntent);
                            } else {
                                // show  comment + attached image
                                Track commentTrack = TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID());
                                // Opens the image pager at the comment's photo, passing the
                                // track's photo file list, or null when the track is not stored
                                // locally; the comment list for that photo then opens on top of
                                // it.
                                Intent imagesIntent = TrackImagesPagerActivity.newIntent(notification.getTrackUUID(), (Utils.isNull(commentTrack)) ? null : (ArrayList)commentTrack.getPhotoFiles(), comment.getPhotoName(), true, context);
                                intents.add(imagesIntent);
                                Intent commentIntent = CommentListActivity.newIntent(notification.getTrackUUID(), comment.getPhotoName(), context);
                                intents.add(commentIntent);
                            }
                        }
                    } else {
                        // Reached when the tag is neither blank nor a valid UUID; the tag is
                        // passed to the comment list as is.
                        Intent commentIntent = CommentListActivity.newIntent(notification.getTrackUUID(), notification.getTag(), context);
                        intents.add(commentIntent);
                    }
                }
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_MESSAGE:
                // Opens the conversation with the other user, passing the notification UUID as
                // well.
                Intent invite = MessageListActivity.newIntent(notification.getContragentUser().getUUID(), notification.getUUID(), context);
                intents.add(invite);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_LIKE:
                // A photo like opens the track page (the running pager when the track is live in
                // the GPS service), then the image pager positioned on the photo named by the tag.
                Intent trackIntent = (isTrackProcessingInGPSService(notification.getTrackUUID(), context))
                                ? TrackRunningPagerActivity.newIntent(context)
                                : TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context);
                intents.add(trackIntent);
                Track track = TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID());
                Intent photoLikeIntent = TrackImagesPagerActivity.newIntent(notification.getTrackUUID(), (Utils.isNull(track)) ? null : (ArrayList)track.getPhotoFiles(), notification.getTag(), true, context);
                intents.add(photoLikeIntent);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_COMMENT:
                // Same track-page choice as the like case; afterwards the image pager for the
                // tagged photo and that photo's comment list are stacked on top, giving three
                // intents.
                playGPSServiceIfThereWillBeComments: {
                    Intent trackPageIntent = (isTrackProcessingInGPSService(notification.getTrackUUID(), context))
                            ? TrackRunningPagerActivity.newIntent(context)
                            : TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context);
                    intents.add(trackPageIntent);
                }
                Track track2 = TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID());
                Intent photoCommentIntent = TrackImagesPagerActivity.newIntent(notification.getTrackUUID(), (Utils.isNull(track2)) ? null : (ArrayList)track2.getPhotoFiles(), notification.getTag(), true, context);
                intents.add(photoCommentIntent);
                Intent commentIntent = CommentListActivity.newIntent(notification.getTrackUUID(), notification.getTag(), context);
                intents.add(commentIntent);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK:
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK_ONLINE:
                // New and online-started tracks share one path: the track list in CUSTOM_TRACK
                // mode built from the notification.
                Intent newTrackIntent = TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context);
                intents.add(newTrackIntent);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_GPX_UPLOADED:
                Intent newGPXTrackIntent = TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context);
                intents.add(newGPXTrackIntent);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_USER_LOCATION_ONLINE:
                // The user-location type opens the start screen built from the notification
                // instead of a list screen.
                Intent startScreenIntent = StartScreenActivity.newUserLocationIntent(notification, context);
                intents.add(startScreenIntent);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_TRACK:
                Intent updateTrackIntent = TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context);
                intents.add(updateTrackIntent);
                break;
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_POI:
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_POI:
                // Both POI types open the POI list in CUSTOM_POI mode built from the notification.
                Intent poiListIntent = POIListActivity.newIntent(POIListFragment.Modes.CUSTOM_POI, notification, context);
                intents.add(poiListIntent);
                break;
        }
        return intents;
    }

    /**
     * Returns "" for a missing POI; otherwise the POI description shortened and flattened by
     * getSubDescription.
     */
    private static String getPOIDescription(POI poi, Context context) {
        if( Utils.isNull(poi))
            return "";
        String result = "";
        result = getSubDescription(poi.getDescription());
        return result;
    }

    /**
     * Turns an ordered intent list into one PendingIntent whose tap recreates the whole stack.
     * Returns null for a null or empty list or a null context.
     */
    public static PendingIntent getPendingIntentByIntents(List<Intent> intents, int requestCode, Context context) {
        if( ListUtils.isEmpty(intents) || Utils.isNull(context))
            return null;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        boolean firstIteration = true;
        // The first intent is added as is, and each later one with its declared parent stack. For
        // a list [trackList, commentList], the stack ends up as trackList, then commentList's
        // parents, then commentList on top.
        for(Intent intent: intents) {
            if( firstIteration )
                stackBuilder.addNextIntent(intent);
            else
                stackBuilder.addNextIntentWithParentStack(intent);
            firstIteration = false;
        }
        // FLAG_UPDATE_CURRENT makes a later call with the same request code replace the extras of
        // the existing PendingIntent instead of keeping the old ones; FLAG_IMMUTABLE stops the
        // receiver from changing the intents.
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Only the two POI types get a request code, REQUEST_POI_LIST; every other type and a null
     * notification give null.
     */
    public static Integer getRequestCodeByNotification(Notification notification) {
        if( Utils.isNull(notification))
            return null;
        switch(notification.getNotificationType()) {
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_POI:
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_POI:
                return RequestCodes.REQUEST_POI_LIST;
            default:
                return null;
        }
    }

    /**
     * Returns "" for null or blank text, otherwise a newline followed by the text with inner line
     * breaks turned into spaces. Text of 100 characters or more is cut to its first 99 characters
     * plus "...", so 150 characters become 102.
     */
    private static String getSubDescription(String text) {
        String result = "";
        if( StringUtils.isNullOrBlank(text))
            return result;
        try {
            if(text.length() >= 100) {
                text = text.substring(0, 99) + "...";
            }
            result += "\n" + text.replace("\n", " ");
        } catch(Exception e) {
            result += "\n" + text.replace("\n", " ");;
        }
        return result;
    }

    /**
     * Builds a line starting with a newline: formatted distance, the miles or metric unit string,
     * the duration and the duration label, followed by the track comment from getSubDescription. A
     * null track gives "".
     */
    private static String getTrackDescription(Track track, Context context) {
        if( Utils.isNull(track))
            return "";
        String result = "";
        result += "\n" + TrackUtils.getDistanceFormatted(track, context) + " " +
                MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context) + ". " +
                track.getDurationTimeFormatted() + " " +
                context.getResources().getString(R.string.duration) + "." +
                getSubDescription(track.getComment());
        return result;
    }

    private static String getUserName(Notification notification) {
        // Prefers the other user's full name and falls back to the plain name via coalesce.
        return StringUtils.coalesce(notification.getContragentUser().getFullName(), notification.getContragentUser().getName());
    }

    /**
     * Returns true for the sixteen listed types and false for any other type; the context is not
     * read.
     */
    public static boolean isShowPushNotification(Notification notification, Context context) {
        boolean result = false;
        switch(notification.getNotificationType()){
            case DbSchema.NotificationsTable.NOTIFICATION_COMMENT:
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_APPROVED:
            case DbSchema.NotificationsTable.NOTIFICATION_LIKE:
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK:
            case DbSchema.NotificationsTable.NOTIFICATION_REPLY_COMMENT:
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_DECLINE:
            case DbSchema.NotificationsTable.NOTIFICATION_FRIEND_REQUEST:
            case DbSchema.NotificationsTable.NOTIFICATION_MESSAGE:
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_LIKE:
            case DbSchema.NotificationsTable.NOTIFICATION_PHOTO_COMMENT:
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_TRACK_ONLINE:
            case DbSchema.NotificationsTable.NOTIFICATION_GPX_UPLOADED:
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_TRACK:
            case DbSchema.NotificationsTable.NOTIFICATION_NEW_POI:
            case DbSchema.NotificationsTable.NOTIFICATION_UPDATE_POI:
            case DbSchema.NotificationsTable.NOTIFICATION_USER_LOCATION_ONLINE:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * True only when the UUID is non-null, the track exists locally, the track is online and
     * TrackerGPSService is running; a null UUID skips the database lookup.
     */
    private static boolean isTrackProcessingInGPSService(UUID trackUUID, Context context) {
        Track track = (Utils.isNull(trackUUID))? null : TrackDbHelper.get(context).getTrackLight(trackUUID);
        return ((!Utils.isNull(track)) && track.isOnline() && ServiceUtils.isServiceRunning(context.getApplicationContext(), TrackerGPSService.class));
    }

    /**
     * Starts each intent in list order from the given context. A null list or context does
     * nothing, and an empty list starts nothing.
     */
    public static void runMultipleActivities(List<Intent> intents, Context context) {
        if( Utils.isNull(intents) || Utils.isNull(context))
            return;

        int index = 0;
        for(Intent intent : intents) {
            // Every intent except the last has its flags replaced by FLAG_ACTIVITY_NO_ANIMATION,
            // so only the final screen animates in. With three intents, indices 0 and 1 get the
            // flag, while index 2 keeps whatever flags it had.
            if( index < intents.size()-1 && intents.size() > 1) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            // NEW_TASK is added to every intent, which lets a non-activity context start them.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            index++;
            context.startActivity(intent);
            // A short pause between starts so the activities launch one after another in list
            // order.
            ThreadUtils.sleepShort();
        }
    }
}
