/*
 * Opens MessageListFragment in REGULAR or SERVICE_DESK mode for a given user. The static factories
 * put the mode, the user UUID and, optionally, a notification UUID into the intent, and
 * createFragment reads them back and passes them on. Both back and the action bar's Up button end
 * by finishing the activity.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.MessageListFragment;

public class MessageListActivity extends SingleFragmentActivity {
    private static final String TAG = "PhotoTracker";

    private static final String EXTRA_MODE = "MessageListActivity.mode";
    private static final String EXTRA_NOTIFICATION_UUID = "MessageListActivity.Notification.UUID";
    private static final String EXTRA_USER_UUID = "MessageListActivity.user_uuid";

    public static Intent newIntent(final UUID userUUID, Context packageContext ) {
        Intent intent = new Intent(packageContext, MessageListActivity.class);
        intent.putExtra(EXTRA_MODE, MessageListFragment.Modes.REGULAR);
        intent.putExtra(EXTRA_USER_UUID, userUUID);
        return intent;
    }

    /**
     * Same as the regular intent, plus the UUID of the notification that led to this screen.
     */
    public static Intent newIntent(final UUID userUUID, UUID notificationUUID, Context packageContext ) {
        Intent intent = new Intent(packageContext, MessageListActivity.class);
        intent.putExtra(EXTRA_MODE, MessageListFragment.Modes.REGULAR);
        intent.putExtra(EXTRA_USER_UUID, userUUID);
        intent.putExtra(EXTRA_NOTIFICATION_UUID, notificationUUID);
        return intent;
    }

    /**
     * SERVICE_DESK mode for asking a question; no notification UUID is set.
     */
    public static Intent newIntentForAskQuestion( final UUID userUUID, Context packageContext ) {
        Intent intent = new Intent(packageContext, MessageListActivity.class);
        intent.putExtra(EXTRA_MODE, MessageListFragment.Modes.SERVICE_DESK);
        intent.putExtra(EXTRA_USER_UUID, userUUID);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after super whatever the fragment decided, so back always closes this
        // screen.
        finish();
    }

    @Override
    protected Fragment createFragment() {
        MessageListFragment.Modes mode = (MessageListFragment.Modes) getIntent().getSerializableExtra( EXTRA_MODE );
        UUID userUUID = (UUID) getIntent().getSerializableExtra( EXTRA_USER_UUID );
        // Null when the intent came from a factory that sets no notification.
        UUID notificationUUID = (UUID) getIntent().getSerializableExtra( EXTRA_NOTIFICATION_UUID );
        return MessageListFragment.newInstance( mode, userUUID, notificationUUID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed so that it behaves exactly like back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
