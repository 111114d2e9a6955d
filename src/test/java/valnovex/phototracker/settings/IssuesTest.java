/*
 * Drives IssuesActivity under Robolectric by changing shadowed system state (the location switch,
 * granted location permissions, the battery-optimization exemption) and then reads only the
 * visibility of each check's "failed" and "configured" views. The permission-removal check
 * finishes asynchronously, so settle waits for its progress frame to hide before any assertion.
 * The second test captures the intent a row starts and replays it into SettingsActivity to see
 * which preference it targets.
 */
package valnovex.phototracker.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.IssuesActivity;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.fragment.SettingsFragment;

/** Troubleshooting assistant (job 58): each device setting that can stop background recording is listed as found. */
@RunWith(RobolectricTestRunner.class)
public class IssuesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private static boolean shown(Activity activity, int id) {
        // findViewById returns null for an id missing from the current layout, so this throws
        // NullPointerException rather than returning false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The permission-removal check runs on its own thread and posts back. */
    private static void settle(Activity activity) throws InterruptedException {
        // Polls at most 100 times with 20 ms sleeps, about 2 s in all, and stops once the progress
        // frame is hidden; if it never hides, the loop just ends and the assertions see whatever
        // is shown.
        for (int i = 0; i < 100 && shown(activity, R.id.permission_removal_issue_progress_frame); i++) {
            Thread.sleep(20);
            // Idling the main looper runs what the background check posted, which is what hides
            // the progress frame.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ActivityController<IssuesActivity> open() {
        return Robolectric.buildActivity(IssuesActivity.class, IssuesActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
    }

    @Test
    public void assistantListsTheIssuesItFindsAndClearsThemOnceFixed() throws Exception {
        LocationManager locationManager = mApp.getSystemService(LocationManager.class);
        // With location off and no location permission granted, the first pass must mark location,
        // all-time location and power management as failed, and the bottom summary with them.
        shadowOf(locationManager).setLocationEnabled(false);

        try (ActivityController<IssuesActivity> controller = open()) {
            Activity activity = controller.get();
            settle(activity);
            assertTrue(shown(activity, R.id.location_issue_failed_textview));
            assertTrue(shown(activity, R.id.location_all_time_issue_failed_textview));
            assertTrue(shown(activity, R.id.power_management_issue_failed_textview));
            assertTrue(shown(activity, R.id.bottom_message_failed_textview));

            shadowOf(locationManager).setLocationEnabled(true);
            shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            shadowOf(mApp.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(mApp.getPackageName(), true);
            // Refresh re-runs every check against the changed shadow state; settle is needed again
            // because the permission-removal check restarts.
            activity.findViewById(R.id.refresh_button).performClick();
            settle(activity);

            assertTrue(shown(activity, R.id.location_issue_configured_textview));
            assertTrue(shown(activity, R.id.location_all_time_issue_configured_textview));
            assertTrue(shown(activity, R.id.power_management_issue_configured_textview));
            // the summary now follows the one check left
            boolean removalIssue = shown(activity, R.id.permission_removal_issue_failed_textview);
            assertNotEquals(removalIssue, shown(activity, R.id.permission_removal_issue_configured_textview));
            assertEquals(removalIssue, shown(activity, R.id.bottom_message_failed_textview));
            assertEquals(!removalIssue, shown(activity, R.id.bottom_message_configured_textview));
        }
    }

    @Test
    public void locationChangesRowOpensSettingsAtItsSwitch() {
        Intent settings;
        try (ActivityController<IssuesActivity> controller = open()) {
            controller.get().findViewById(R.id.add_gps_search_issue_frame).performClick();
            // The row starts an activity instead of changing this screen, so the started intent is
            // captured and replayed below.
            settings = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, settings).setup()) {
            SettingsFragment fragment = (SettingsFragment) controller.get().getCurrentFragment();
            // The key to scroll to reaches the fragment as an argument under
            // EXTRA_SCROLL_TO_PREFERENCE.
            assertEquals("on_location_changed_switch", fragment.requireArguments().getString(SettingsFragment.EXTRA_SCROLL_TO_PREFERENCE));
        }
    }
}
