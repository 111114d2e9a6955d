package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.R;
import valnovex.phototracker.fragment.SettingsFragment;
import valnovex.phototracker.utils.Utils;

/**
 * Hosts SettingsFragment. The fragment sets this activity's result itself (ACTIVITY_NEED_RECREATE
 * when the start screen has to be rebuilt).
 */
public class SettingsActivity extends SingleFragmentActivity {

    public static final String EXTRA_SCROLL_TO_PREFERENCE = "phototracker.SettingsActivity.scroll_to_preference";

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, SettingsActivity.class);
    }

    /**
     * Opens the settings scrolled to the preference with this key.
     */
    public static Intent newIntent(String preferenceKey, Context packageContext) {
        Intent intent = newIntent(packageContext);
        intent.putExtra(EXTRA_SCROLL_TO_PREFERENCE, preferenceKey);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        String preferenceKey = getIntent().getStringExtra(EXTRA_SCROLL_TO_PREFERENCE);
        return Utils.isNull(preferenceKey) ? SettingsFragment.newInstance() : SettingsFragment.newInstance(preferenceKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preference list is laid out with the settings toolbar (layout/fragment_settings).
        setTheme(R.style.AppTheme_Settings);
        super.onCreate(savedInstanceState);
    }

}
