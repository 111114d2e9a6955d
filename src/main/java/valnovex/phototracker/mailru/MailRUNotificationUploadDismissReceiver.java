/*
 * Ties each upload notification to its MailRUUploadTask through
 * MailRUUploadNotificationTasksHolder, keyed by notification id. createPendingIntent stores the
 * task and builds a broadcast intent that carries that id. When the notification is dismissed,
 * onReceive looks the id up, cancels the task it finds and drops the entry.
 */
package valnovex.phototracker.mailru;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.utils.Utils;

/**
 * Dismissing a Mail.ru upload notification cancels its upload.
 */
public class MailRUNotificationUploadDismissReceiver extends BroadcastReceiver {
    private static final String EXTRA_NOTIFICATION_ID = "phototracker.mailru.notification_id";

    /**
     * Registers the task under the notification id, so the dismiss can find it.
     */
    public static PendingIntent createPendingIntent(Context context, int notificationId, MailRUUploadTask task) {
        // The task must be stored before the intent can fire; a second call with the same id
        // replaces the stored task.
        MailRUUploadNotificationTasksHolder.get().put(notificationId, task);
        Intent intent = new Intent(context, MailRUNotificationUploadDismissReceiver.class);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // The notification id is also the request code, so each notification gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one with that id.
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra gives -1, which normally matches no stored task.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        MailRUUploadTask task = MailRUUploadNotificationTasksHolder.get().get(notificationId);
        if (!Utils.isNull(task))
            task.cancel(true);
        // The entry is removed even when no task was found, so a dismissed id leaves nothing
        // behind.
        MailRUUploadNotificationTasksHolder.get().remove(notificationId);
    }
}
