/*
 * Screen holding the friend message list: newIntent builds an explicit intent with no extras, and
 * createFragment returns a new FriendMessageListFragment.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.FriendMessageListFragment;

/**
 * Private message conversations, one row per friend (FriendMessageListFragment).
 */
public class FriendMessagesActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, FriendMessagesActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return FriendMessageListFragment.newInstance();
    }
}
