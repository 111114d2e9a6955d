/*
 * Starts backend sync tasks when the device is online and a current user exists.
 * requestAccessDeniedState runs a single task. requestUpdates chains two tasks: it downloads
 * notifications first, then in onTaskCompleted reads the active notifications from the local
 * database and starts a FULL SyncDownloadTask for them. The caller's callback is handed only to
 * that final task, so it hears nothing when the notification download fails or no notification is
 * active.
 */
package valnovex.phototracker;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.backend.SyncDownloadAccessDeniedStateTask;
import valnovex.phototracker.backend.SyncDownloadNotificationsTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;

import static valnovex.phototracker.utils.Utils.isNull;

public class RequestBackendHelper {

    public static void requestAccessDeniedState(final Context context, final OnTaskFinished taskFinishedCallback) {
        User user = CurrentUser.get(context).getCurrentUser();
        if (ConnectivityStatus.isConnected(context) && !isNull(user)) {
            SyncDownloadAccessDeniedStateTask task = new SyncDownloadAccessDeniedStateTask(context, taskFinishedCallback);
            task.executeAsync();
        }
    }

    public static void requestUpdates(final Context context, final OnTaskFinished taskFinishedCallback) {
        User user = CurrentUser.get(context).getCurrentUser();
        // Beyond connectivity and a logged-in user, updates are also skipped while the settings
        // flag isAccessDenied is set.
        if (ConnectivityStatus.isConnected(context) && !isNull(user) && !Settings.get(context).isAccessDenied()) {
            // after notifications are downloaded, fetch the full data for the active ones
            OnTaskFinished callback = new OnTaskFinished() {
                // Only onTaskCompleted acts. The likes, photo-likes, comments and failure
                // callbacks of the notification task are ignored.
                @Override public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) { }

                @Override public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) { }

                @Override public void onTaskGetCommentsCompleted(List<TrackComment> trackCommentList) { }

                @Override public void onTaskCompleted(UploadTrackPhotoSupport taskResult) {
                    // Read inside the completion callback, after the notification task has
                    // finished, not before starting it.
                    List<Notification> notificationList = NotificationDbHelper.get(context).getActiveNotifications();
                    if (notificationList.size() > 0) {
                        SyncDownloadTask task = new SyncDownloadTask(SyncDownloadTask.DownloadTypes.FULL, context,
                                taskFinishedCallback, notificationList);
                        task.executeAsync();
                    }
                }

                @Override public void onTaskFailed(String errorMessage) { }
            };
            SyncDownloadNotificationsTask task = new SyncDownloadNotificationsTask(context, callback);
            task.executeAsync();
        }
    }

}
