/*
 * Opens SettingsActivity under Robolectric and drives its SettingsFragment preferences through the
 * dialogs they open, then checks the values stored in Settings, which preferences are enabled, and
 * whether the activity set a result asking its caller to recreate. Most tests rest on two helpers:
 * choose taps a preference and then a choice view inside the dialog fragment found by its tag, and
 * needsRecreate reads the activity's result. Tests that change process-wide state, the default
 * Locale or AppCompat's night mode, restore it in finally blocks, and AppSingletons are reset
 * before each test.
 */
package valnovex.phototracker.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.preference.SeekBarPreference;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.ErrorActivity;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.fragment.SelectCameraAppDialogFragment;
import valnovex.phototracker.fragment.SettingsFragment;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.ThemeHelper;

/** Settings screen (jobs 55, 30, 31, 60): choices are stored and the start screen is asked to recreate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() throws Exception {
        // Runs before each test, so each one starts from what AppSingletons.reset leaves instead
        // of instances changed by an earlier test.
        AppSingletons.reset();
    }

    private static void idle() {
        // Runs queued main-looper work, such as committing a dialog fragment or the effects a
        // click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<SettingsActivity> open() {
        return Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.newIntent(mContext)).setup();
    }

    private static SettingsFragment fragment(ActivityController<SettingsActivity> controller) {
        return (SettingsFragment) controller.get().getCurrentFragment();
    }

    /** Taps the preference, then the choice in the dialog it opens. */
    private static void choose(ActivityController<SettingsActivity> controller, String key, String dialogTag, int choiceId) {
        // findPreference returns null for an unknown key, so a misspelt key fails here with
        // NullPointerException.
        fragment(controller).findPreference(key).performClick();
        // Dialog fragments are committed asynchronously; without this idle, findFragmentByTag
        // would not find the dialog yet.
        idle();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(dialogTag);
        // The choice ids name views in the dialog's own layout; a dialogTag that matches no
        // fragment fails on the cast's null here.
        dialog.requireView().findViewById(choiceId).performClick();
        idle();
    }

    private static boolean needsRecreate(Activity activity) {
        Intent result = shadowOf(activity).getResultIntent();
        // Counts only when the code is RESULT_OK and the intent carries ACTIVITY_NEED_RECREATE as
        // true; an activity that never set a result gives false.
        return shadowOf(activity).getResultCode() == Activity.RESULT_OK
                && result != null && result.getBooleanExtra(BaseFragment.ACTIVITY_NEED_RECREATE, false);
    }

    @Test
    public void mapEngineAndLayerChoicesAreKeptAndStartScreenIsAskedToRecreate() {
        try (ActivityController<SettingsActivity> controller = open()) {
            // Just opening the screen must not request a recreate.
            assertFalse(needsRecreate(controller.get()));

            choose(controller, "map_engine", "MapEngine", R.id.google_frame);
            assertEquals(Settings.MapEngines.GOOGLE_MAP, Settings.get(mContext).getMapEngine());
            // Choosing Google disables the OpenStreetMap layer preference, and the change sets the
            // recreate result.
            assertFalse(fragment(controller).findPreference("open_street_map_layer").isEnabled());
            assertTrue(needsRecreate(controller.get()));

            choose(controller, "map_engine", "MapEngine", R.id.open_street_frame);
            // Back on OpenStreetMap the layer can be chosen again, and the offline layer enables
            // the choice of the current offline map.
            choose(controller, "open_street_map_layer", "MapLayer", R.id.openstreet_offline_frame);
            assertEquals(Settings.OpenStreetMapLayers.OFFLINE, Settings.get(mContext).getOpenStreetMapLayer());
            assertTrue(fragment(controller).findPreference("open_street_offline_current_map").isEnabled());

            choose(controller, "map_distance_units", "DistanceUnits", R.id.miles_button);
            assertEquals(Settings.DistanceUnits.MILES, Settings.get(mContext).getDistanceUnits());
        }
    }

    @Test
    public void chosenLanguageIsKeptAppliedAndTheScreenClosesForRecreate() {
        Locale before = Locale.getDefault();
        try (ActivityController<SettingsActivity> controller = open()) {
            fragment(controller).findPreference("map_language").performClick();
            idle();
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            // The picker's value is used as an index into R.array.locales, so the position of "de"
            // selects German; indexOf gives -1 if the array lacks it.
            int german = Arrays.asList(mContext.getResources().getStringArray(R.array.locales)).indexOf("de");
            ((NumberPicker) picker.findViewById(R.id.dialog_number_picker)).setValue(german);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();

            assertEquals("de", Settings.get(mContext).getLanguage());
            // Confirming a new language closes the settings screen with the recreate result
            // instead of redrawing it in place.
            assertTrue(controller.get().isFinishing());
            assertTrue(needsRecreate(controller.get()));
        }
        // the recreated screens are attached in the chosen language
        try (ActivityController<SettingsActivity> recreated = open()) {
            // A newly built activity reports German, so the choice is applied when a screen
            // attaches, not only stored.
            assertEquals("de", LocaleHelper.getCurrentLanguage(recreated.get()));
        } finally {
            // The default Locale is process-wide, so it is restored for the tests that follow.
            Locale.setDefault(before);
        }
    }

    @Test
    public void themeIsProOnlyAndTheChosenThemeIsKeptAndApplied() {
        try (ActivityController<SettingsActivity> controller = open()) {
            fragment(controller).findPreference("map_theme_type").performClick();
            idle();
            // not a licensed pro install here: the pro offer opens instead of the theme picker
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buy_pro_button));

            // what the gate guards
            boolean[] completed = {false};
            // Calls the picker the pro gate guards directly; the callback records that it ran and
            // applies the stored theme.
            ThemeHelper.selectTheme(controller.get(), () -> {
                completed[0] = true;
                ThemeHelper.updateApplicationTheme(mContext);
            });
            // The picker's NumberPicker takes a ThemeModes value, here that of DARK.
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            ((NumberPicker) picker.findViewById(R.id.dialog_number_picker)).setValue(ThemeHelper.ThemeModes.DARK.getValue());
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(completed[0]);
            assertEquals(ThemeHelper.ThemeModes.DARK, Settings.get(mContext).getThemeType());
            // Applying DARK sets AppCompat's default night mode to MODE_NIGHT_YES.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        } finally {
            // The default night mode is static AppCompat state, so it is reset to follow-system
            // whatever the test's outcome.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void proOnlyIntervalIsRefusedWithoutLegalPro() {
        try (ActivityController<SettingsActivity> controller = open()) {
            SeekBarPreference upload = fragment(controller).findPreference("online_upload_interval");
            // callChangeListener returns the listener's verdict without storing the value; raising
            // the upload interval by 1 is refused on this non-pro install.
            assertFalse(upload.callChangeListener(upload.getValue() + 1));
            SeekBarPreference download = fragment(controller).findPreference("online_download_interval");
            // Setting the download interval to 0 is accepted, so the refusal is specific to the
            // upload interval, not to every change.
            assertTrue(download.callChangeListener(0));
        }
    }

    @Test
    public void lastServerErrorOpensTheErrorScreen() {
        // The stored exception's message is the text the error screen must show below.
        Settings.get(mContext).setLastErrorException(new BackendException("Track upload refused"));
        Intent errorIntent;
        try (ActivityController<SettingsActivity> controller = open()) {
            fragment(controller).findPreference("last_error_exception").performClick();
            // The preference starts the error screen instead of showing it in place, so its intent
            // is replayed into a separate ErrorActivity.
            errorIntent = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(ErrorActivity.class.getName(), errorIntent.getComponent().getClassName());
        try (ActivityController<ErrorActivity> error = Robolectric.buildActivity(ErrorActivity.class, errorIntent).setup()) {
            TextView description = error.get().findViewById(R.id.error_description_text_view);
            assertEquals("Track upload refused", description.getText().toString());
            // isShown is false when the view or any ancestor is not visible, so the "don't show"
            // switch is hidden on the screen as opened here.
            assertFalse(error.get().findViewById(R.id.dont_show_switch).isShown());
        }
    }

    @Test
    public void defaultCameraAppDialogComesBackWithoutItsCheckBoxWhenTheScreenIsRecreated() {
        try (ActivityController<SettingsActivity> controller = open()) {
            // The system-photo-app switch is turned on first; the default-app preference then
            // opens the camera-app dialog.
            fragment(controller).findPreference("system_photo_app_switch").performClick();
            fragment(controller).findPreference("photo_default_app").performClick();
            idle();

            // recreate destroys and rebuilds the activity; the fragment manager restores the
            // dialog fragment under its tag.
            controller.recreate();
            idle();

            SelectCameraAppDialogFragment dialog = (SelectCameraAppDialogFragment)
                    controller.get().getSupportFragmentManager().findFragmentByTag("CAMERA_APP_PACKAGE_NAME");
            assertNotNull(dialog);
            assertTrue(dialog.requireDialog().isShowing());
            // The restored dialog keeps its save-as-default check box GONE.
            assertEquals(View.GONE, dialog.requireView().findViewById(R.id.save_as_default_check_box).getVisibility());
        }
    }
}
