package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.AccessDeniedFragment;

/**
 * Shown instead of the app while the server denies it access.
 */
public class AccessDeniedActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, AccessDeniedActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return AccessDeniedFragment.newInstance();
    }
}
