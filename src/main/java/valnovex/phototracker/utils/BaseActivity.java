/*
 * Base activity that applies theme and locale when the base context is attached. It keeps running
 * when restoring saved state or resuming fails, and it drops saved state that grows too large.
 * Subclasses inherit all of this and also get a helper to remove a fragment.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.apache.sanselan.util.Debug;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The override configuration is adjusted for locale using the application context before
        // the platform applies it.
        LocaleHelper.applyOverrideConfiguration(overrideConfiguration, getApplicationContext());

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // apply theme and locale
        try {
            ThemeHelper.updateApplicationTheme(base);
            // Theme is set before the locale-wrapped context is attached. Failures here are
            // logged, not rethrown, and the plain context is attached instead.
            super.attachBaseContext(LanguageUtils.attachCustomLanguage(base));
        } catch (Exception ex) {
            Log.e(TAG, "attachBaseContext: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            // A ContextWrapper accepts a base context only once, so the plain context is attached
            // only if the failure happened before any context was set.
            if (getBaseContext() == null) {
                super.attachBaseContext(base);
            }
        }
    }

    /**
     * Measures saved state by writing the bundle into a pooled Parcel and reading its byte size;
     * the parcel is recycled even if writing throws.
     */
    private long getBundleSize(Bundle bundle) {
        long totalSize;
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            totalSize = parcel.dataSize();
        } finally {
            parcel.recycle();
        }
        return totalSize;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // if restoring the saved state fails, retry without it
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex1) {
            Log.e(TAG, ex1.getMessage() + "\n" + Debug.getStackTrace(ex1));
            try {
                // The second attempt discards the saved state; if it also fails, the error is
                // rethrown and creation aborts.
                super.onCreate(null);
            } catch (Exception ex2) {
                Log.e(TAG, ex2.getMessage() + "\n" + Debug.getStackTrace(ex2));
                throw ex2;
            }
        }

        if (Build.VERSION.SDK_INT <= 25) {
            // force re-apply language after creation
            LanguageUtils.forceRefreshLocale(getBaseContext());
        }
    }

    @Override
    protected void onResume() {

        // Exceptions from super.onResume are logged as warnings and swallowed, so the activity
        // keeps running.
        try {
            super.onResume();
        } catch(Exception ex) {
            Log.w(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        long bundleSize = getBundleSize(outState);
        // If the saved state exceeds 300 × 1024 = 307,200 bytes it is dropped entirely, so the
        // activity is recreated with no saved state rather than a partial one.
        if (bundleSize > 300 * 1024)
            outState.clear();
    }

    public void removeFragment(Fragment fragment) {
        if (Utils.isNull(fragment)) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!Utils.isNull(fragmentManager)) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }
}
