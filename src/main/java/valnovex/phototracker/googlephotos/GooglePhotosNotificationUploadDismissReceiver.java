/*
 * Links upload notifications to their running upload tasks. createPendingIntent stores the task in
 * the shared holder under the notification id and builds a broadcast carrying that id. Dismissing
 * the notification delivers the broadcast to onReceive, which looks the task up, cancels it and
 * removes the entry.
 */
package valnovex.phototracker.googlephotos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.utils.Utils;

/**
 * Dismissing a Google Photos upload notification cancels its upload.
 */
public class GooglePhotosNotificationUploadDismissReceiver extends BroadcastReceiver {
    private static final String EXTRA_NOTIFICATION_ID = "phototracker.google_photos.notification_id";

    /**
     * Registers the task under the notification id, so the dismiss can find it.
     */
    public static PendingIntent createPendingIntent(Context context, int notificationId, GooglePhotosUploadTask task) {
        GooglePhotosUploadNotificationTasksHolder.get().put(notificationId, task);
        Intent intent = new Intent(context, GooglePhotosNotificationUploadDismissReceiver.class);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // The notification id doubles as the request code, so each notification has its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same
        // id.
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the extra is missing. The removal below runs whether or not a task was found.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        GooglePhotosUploadTask task = GooglePhotosUploadNotificationTasksHolder.get().get(notificationId);
        if (!Utils.isNull(task))
            task.cancel(true);
        GooglePhotosUploadNotificationTasksHolder.get().remove(notificationId);
    }
}
