/*
 * Opens the users screen, either plainly or with a notification UUID and a tab index put into the
 * intent, and builds its fragment from whichever of those extras the intent carries.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.UsersFragment;

/**
 * Friends, friend requests and all users (UsersFragment), optionally opened on one tab from a
 * notification.
 */
public class UsersActivity extends SingleFragmentActivity {

    private static final String EXTRA_NOTIFICATION_UUID = "UsersActivity.Notification.UUID";
    private static final String EXTRA_SELECT_TAB = "UsersActivity.SelectTab";

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, UsersActivity.class);
    }

    /**
     * The tab index is stored as an int extra and read back boxed, so createFragment can pass it
     * on as an Integer.
     */
    public static Intent newIntent(UUID notificationUUID, int selectTab, Context packageContext) {
        Intent intent = newIntent(packageContext);
        intent.putExtra(EXTRA_NOTIFICATION_UUID, notificationUUID);
        intent.putExtra(EXTRA_SELECT_TAB, selectTab);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // Both extras are absent when the plain newIntent was used, so the fragment then receives
        // null for each.
        UUID notificationUUID = (UUID) getIntent().getSerializableExtra(EXTRA_NOTIFICATION_UUID);
        Integer selectTab = (Integer) getIntent().getSerializableExtra(EXTRA_SELECT_TAB);
        return UsersFragment.newInstance(notificationUUID, selectTab);
    }
}
