/*
 * Builds a broadcast PendingIntent that carries a notification's UUID as a string extra, to be
 * fired when that notification is swiped away. When the system delivers it, onReceive reads the
 * same extra back, turns it into a UUID and hands it to NotificationHelper.clearNotification.
 */
package valnovex.phototracker.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import valnovex.phototracker.utils.StringUtils;

/**
 * A backend notification swiped away in the system tray is marked read in the database.
 */
public class NotificationBackendDismissReceiver extends BroadcastReceiver {

    /**
     * The key is shared by createPendingIntent and onReceive; if the two strings differ, the UUID
     * is lost.
     */
    private static final String EXTRA_NOTIFICATION_UUID = "phototracker.notification_uuid";

    public static PendingIntent createPendingIntent(Context context, int notificationId, UUID notificationUUID) {
        Intent intent = new Intent(context, NotificationBackendDismissReceiver.class);
        intent.putExtra(EXTRA_NOTIFICATION_UUID, notificationUUID.toString());
        // The notification id is the request code, so notifications with different ids get
        // separate PendingIntents even though their Intents differ only in extras.
        // FLAG_UPDATE_CURRENT puts the new UUID into an existing one with the same id.
        return PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.clearNotification(StringUtils.toUUID(intent.getStringExtra(EXTRA_NOTIFICATION_UUID)), context);
    }
}
