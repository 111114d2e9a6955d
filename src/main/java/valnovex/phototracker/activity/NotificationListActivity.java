/*
 * Opens the notification list screen: newIntent builds a plain explicit intent, and the
 * single-fragment host calls createFragment to get the list fragment it shows.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.NotificationListFragment;

/**
 * The current user's notifications (NotificationListFragment).
 */
public class NotificationListActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, NotificationListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return NotificationListFragment.newInstance();
    }
}
