/*
 * Ties a VK upload to its notification: createPendingIntent stores the helper in the shared holder
 * under the notification id and builds a broadcast carrying that id, which onReceive uses to find,
 * cancel and forget the helper. createPendingIntent must run before the dismissal can arrive.
 */
package valnovex.phototracker.vk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.utils.Utils;

/**
 * Dismissing a VK upload notification cancels its upload.
 */
public class VKNotificationUploadDismissReceiver extends BroadcastReceiver {
    private static final String EXTRA_NOTIFICATION_ID = "phototracker.vk.notification_id";

    /**
     * Registers the upload under the notification id, so the dismiss can find it.
     */
    public static PendingIntent createPendingIntent(Context context, int notificationId, VKUploadPhotosHelper helper) {
        VKUploadNotificationTasksHolder.get().put(notificationId, helper);
        Intent intent = new Intent(context, VKNotificationUploadDismissReceiver.class);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // The notification id is also the request code, so each notification gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes one already made for that id.
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        VKUploadPhotosHelper helper = VKUploadNotificationTasksHolder.get().get(notificationId);
        if (!Utils.isNull(helper))
            helper.cancel();
        VKUploadNotificationTasksHolder.get().remove(notificationId);
    }
}
