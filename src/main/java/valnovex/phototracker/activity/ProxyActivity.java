/*
 * Turns a stored notification into screen launches. The caller passes the notification's UUID, and
 * the activity loads the notification from NotificationDbHelper, starts the start screen and then
 * every intent NotificationHelper derives from it, then finishes.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.Utils;

@Deprecated
public class ProxyActivity extends BaseActivity
{
    /**
     * notification must be non-null; only its UUID travels in the intent.
     */
    public static Intent newIntent( final Notification notification, Context packageContext ) {
        Intent intent = new Intent(packageContext, ProxyActivity.class);
        intent.putExtra( "EXTRA_NOTIFICATION_UUID", notification.getUUID());
        return intent;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        UUID notificationUUID = (UUID) getIntent().getSerializableExtra( "EXTRA_NOTIFICATION_UUID" );
        Notification notification = NotificationDbHelper.get( getApplicationContext() ).getNotification( notificationUUID );
        // An unknown UUID closes the screen, so nothing is launched.
        if (Utils.isNull(notification)) { finish(); return; }

        // The start screen is launched first, ahead of the notification's own intents.
        startActivity( StartScreenActivity.newNotificationIntent( notification, getApplicationContext() ) );
        List<Intent> intents = NotificationHelper.getIntentsByNotification( notification, true, getApplicationContext() );
        // When a request code exists, each intent is started for a result with that code;
        // otherwise it is started plainly.
        Integer resultCode = NotificationHelper.getRequestCodeByNotification( notification );
        for (Intent intent : intents) {
            if (!Utils.isNull( resultCode )) {
                startActivityForResult( intent, resultCode );
            } else {
                startActivity( intent );
            }
        }
        // Every path ends in finish, so this activity never stays on screen.
        finish();
    }
}
