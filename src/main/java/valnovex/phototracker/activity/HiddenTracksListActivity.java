/*
 * Screen holding HiddenTracksListFragment, opened through newIntent, whose explicit intent carries
 * no extras.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.HiddenTracksListFragment;

public class HiddenTracksListActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, HiddenTracksListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return HiddenTracksListFragment.newInstance();
    }
}
