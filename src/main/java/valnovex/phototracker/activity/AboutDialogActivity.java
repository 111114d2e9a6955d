/*
 * Screen that hosts the about fragment: newIntent builds the explicit intent from a calling
 * Activity, and createFragment makes a new AboutDialogFragment.
 */
package valnovex.phototracker.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.AboutDialogFragment;

/**
 * Hosts the about screen, AboutDialogFragment. The intent carries no extras.
 */
public class AboutDialogActivity extends SingleFragmentActivity {

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, AboutDialogActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return AboutDialogFragment.newInstance();
    }

}
