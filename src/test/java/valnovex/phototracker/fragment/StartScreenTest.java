/*
 * Robolectric tests that build StartScreenActivity, run the main looper and check what the start
 * screen does. They cover its drawer, bottom toolbar and map fragment, and the screens it launches
 * from drawer items, intents, notifications and the access-denied flag. They also cover the geo
 * marker taken from a geo intent, a route built from two long presses, the order of permission
 * requests and the first tutorial tooltip. Helpers drain the queue of started intents and read the
 * current fragment after idling the looper. Settings keeps its values from one test to the next,
 * so an @After method clears the two flags the tests set.
 */
package valnovex.phototracker.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.AccessDeniedActivity;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.harness.PopupMenus;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /** The screens started so far, in order (the first start also asks to log in). */
    private static List<String> startedScreens() {
        List<String> started = new ArrayList<>();
        // Each getNextStartedActivity call removes one intent from the application's queue, and
        // the loop stops at null. A second call therefore returns only the screens started since
        // the first call, which is why tests call this once to throw away the launches made during
        // setup.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Intents with no component, such as the permission request, are skipped, so only
            // named screens are collected.
            if (intent.getComponent() != null) started.add(intent.getComponent().getClassName()); // not the permission request
        }
        return started;
    }

    private static StartScreenFragment startScreen(ActivityController<StartScreenActivity> controller) {
        // Runs all pending main-looper tasks first, so work posted during setup has run before the
        // current fragment is read. The cast throws if a different fragment is current.
        shadowOf(Looper.getMainLooper()).idle();
        return (StartScreenFragment) controller.get().getCurrentFragment();
    }

    /**
     * Runs after every test, including failing ones.
     */
    @After
    public void resetSettings() {
        // the settings object outlives a test (it keeps its own preferences)
        Settings.get(RuntimeEnvironment.getApplication()).setAccessDenied(false);
        // The access-denied test and the tutorial test set these flags; clearing both lets later
        // tests see the default start.
        Settings.get(RuntimeEnvironment.getApplication()).setDontAskLoginAgain(false);
    }

    @Test
    public void launcherShowsDrawerBottomBarAndTheOsmdroidMap() {
        // The controller is closed when the try block ends, so each test builds its own activity.
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            StartScreenFragment fragment = startScreen(controller);
            // mMenu is the drawer; a non-null value means setup built it.
            assertNotNull(fragment.mMenu);
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.bottom_toolbar).getVisibility());
            Fragment map = controller.get().getSupportFragmentManager().findFragmentById(R.id.map_container);
            // The message names the fragment actually found if another engine was created.
            assertTrue("map engine " + map, map instanceof MapOpenStreetSupportFragment);
        }
    }

    @Test
    public void drawerSettingsOpensSettingsAndOfflineMapsAskForPro() {
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            StartScreenFragment fragment = startScreen(controller);
            // Discards the launches made during setup so the next assertion sees only what the
            // drawer selection starts.
            startedScreens();
            // The true argument fires the item's click handling, as a tap would.
            fragment.mMenu.setSelection(5, true);
            // A singleton list means exactly one screen was started, and it was the settings
            // screen.
            assertEquals(Collections.singletonList(SettingsActivity.class.getName()), startedScreens());

            // the offline map manager (inside the collapsed "service functions" group) is a pro feature:
            // without a licence the get-pro dialog shows instead
            fragment.mMenu.getOnDrawerItemClickListener().onItemClick(null, 0, new PrimaryDrawerItem().withIdentifier(28));
            // The dialog appears through posted work, so the looper is idled before the latest
            // dialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A buy_pro_button in the latest dialog identifies the get-pro dialog.
            assertNotNull(dialog.findViewById(R.id.buy_pro_button));
        }
    }

    @Test
    public void geoIntentSetsTheGeoMarker() {
        // The coordinates in q, not the 0,0 before it, are expected to become the marker.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=55.7558,37.6173"))
                .setClass(RuntimeEnvironment.getApplication(), StartScreenActivity.class);
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class, geo).setup()) {
            startScreen(controller);
            TrackLocation marked = Settings.get(controller.get()).getGeoMarkedLocation();
            // The 1e-9 tolerance requires the values parsed from q to come through unchanged.
            assertEquals(55.7558, marked.getLatitude(), 1e-9);
            assertEquals(37.6173, marked.getLongitude(), 1e-9);
        }
    }

    @Test
    public void aPOILinkWithABrokenIdLeavesTheStartScreenOpen() {
        // The poi_uuid value is not a valid UUID string.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.backend-host.example/poi?poi_uuid=12345"))
                .setClass(RuntimeEnvironment.getApplication(), StartScreenActivity.class);
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class, link).setup()) {
            // A current StartScreenFragment shows that the start screen was not replaced.
            assertNotNull(startScreen(controller));
            assertFalse(startedScreens().contains(POIListActivity.class.getName()));
        }
    }

    @Test
    public void aPOINotificationOpensThePOIListOnlyOnce() {
        Context app = RuntimeEnvironment.getApplication();
        POI poi = new POI();
        poi.setActive(DbSchema.ACTIVE);
        User friend = new User(UUID.randomUUID());
        friend.setName("ola");
        // The sender is stored before the notification, so the notification refers to a known
        // user.
        UserDbHelper.get(app).insert(friend);
        Notification notification = Notification.createNotification(14, poi, null, friend);
        NotificationDbHelper.get(app).insert(notification);
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class,
                StartScreenActivity.newNotificationIntent(notification, app)).setup()) {
            startScreen(controller);
            // Exactly one POI list start comes from the notification intent at first start.
            assertEquals(1, Collections.frequency(startedScreens(), POIListActivity.class.getName()));
            // back from the POI list
            controller.pause().resume();
            startScreen(controller);
            assertFalse(startedScreens().contains(POIListActivity.class.getName()));
        }
    }

    /** Long-presses the map at a pixel and picks the item from the menu that pops up. */
    private static void longPressAndChoose(MapView mapView, int x, int y, int itemId) {
        // A down event at pixel x,y; only its position matters to the long-press handlers.
        MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        // Iterates over a copy, so overlays added or removed while handling the press don't
        // disturb the loop.
        for (Overlay overlay : new ArrayList<>(mapView.getOverlays())) {
            if (overlay instanceof MapEventsOverlay) {
                // Calls onLongPress on every MapEventsOverlay directly, with no gesture detection
                // involved.
                overlay.onLongPress(press, mapView);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A showing popup proves the long press opened the menu.
        assertTrue(popup.isShowing());
        PopupMenus.clickPopupItem(itemId);
    }

    @Test
    public void aLongPressOffersTheRouteMenuAndARouteIsBuilt() throws Exception {
        // Both resources close in reverse order: the controller first, then standIn.
        try (StandInServer standIn = StandInServer.start();
             ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            startScreen(controller);
            MapView mapView = controller.get().findViewById(R.id.open_street_map);
            // The first press picks the route's start point and the second, at another pixel, its
            // end point.
            longPressAndChoose(mapView, 300, 500, R.id.menu_from_item);
            longPressAndChoose(mapView, 700, 1200, R.id.menu_to_item);
            // Polls for up to 10 seconds, sleeping 50 ms between rounds. Each round idles the
            // looper so results posted back from other threads get applied.
            for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                Route route = Settings.get(controller.get()).getCurrentRoute();
                // the route is stored first, then the panel is shown on the main thread
                if (route != null && route.getCurrentRoad() != null && route.getCurrentRoad().mStatus == Road.STATUS_OK
                        && controller.get().findViewById(R.id.map_route_layout_id).getVisibility() == View.VISIBLE) break;
                // Fails only once the deadline has passed without a built and shown route.
                assertTrue("no route built and shown", System.currentTimeMillis() < end);
            }
            // The last recorded request must be an OSRM route request, so the route came through
            // standIn; the message lists every request.
            assertTrue(standIn.requests.toString(), standIn.requests.get(standIn.requests.size() - 1).startsWith("router.project-osrm.org /route/v1/"));
        }
    }

    @Test
    public void accessDeniedOpensTheAccessDeniedScreen() {
        // Set before the activity is built, so the start sees it.
        Settings.get(RuntimeEnvironment.getApplication()).setAccessDenied(true);
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            // Checked right after setup, with no idle or fragment lookup.
            assertTrue(startedScreens().contains(AccessDeniedActivity.class.getName()));
        }
    }

    @Test
    public void notificationsAreAskedForAtStartAndLocationOnlyAfterTheExplanationIsAccepted() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are switched on in the shadow location manager before
        // either activity is built.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            startScreen(controller);
            // At the first start, POST_NOTIFICATIONS is the only permission in the last request.
            assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        }
        // The second activity has a fresh shadow, so its last requested permission starts out
        // null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            startScreen(controller);
            // Tapping the track start is what leads to the location explanation.
            controller.get().findViewById(R.id.track_start_frame).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog is identified by its title string resource.
            assertEquals(app.getString(R.string.google_shit_policy_title), shadowOf(explanation).getTitle().toString());
            // No permission has been requested before the explanation is accepted.
            assertTrue(shadowOf(controller.get()).getLastRequestedPermission() == null);
            explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Only after the positive button does a request that includes fine location appear.
            assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                    .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        }
    }

    @Test
    public void theFirstTutorialTooltipShowsOnTheFirstStart() {
        // The tooltip check runs with this flag set at first start; resetSettings clears it
        // afterwards.
        Settings.get(RuntimeEnvironment.getApplication()).setDontAskLoginAgain(true);
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            startScreen(controller);
            PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(tooltip != null && tooltip.isShowing());
            ViewGroup content = (ViewGroup) tooltip.getContentView();
            // The tooltip's text is read from the last child of its content view group.
            assertEquals(controller.get().getString(R.string.tutorial_main_menu),
                    ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());
        }
    }
}
