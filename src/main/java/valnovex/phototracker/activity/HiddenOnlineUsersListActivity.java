/*
 * Screen holding the hidden online users list: newIntent builds an explicit intent with no extras,
 * and createFragment returns a new HiddenOnlineUsersListFragment.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.HiddenOnlineUsersListFragment;

/**
 * Users hidden from the online view (HiddenOnlineUsersListFragment).
 */
public class HiddenOnlineUsersListActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, HiddenOnlineUsersListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return HiddenOnlineUsersListFragment.newInstance();
    }
}
