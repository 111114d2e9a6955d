/*
 * Robolectric tests that set the map engine in Settings, open TrackViewMapActivity through
 * MapTestSupport and inspect the fragment in map_container. They check that each engine setting
 * yields its own fragment class with a view, that the layers menu changes the stored engine, and
 * that OpenStreetMap fits the camera to a stored track. They also check that a photo deleted in
 * the pager leaves the map's track once the result is delivered. Settings keeps its values between
 * tests, so every test sets the engine before opening the screen.
 */
package valnovex.phototracker.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.vk.MapVKSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;

/** BaseMapContainerFragment creates the fragment of the engine chosen in Settings; the map can switch it. */
@RunWith(RobolectricTestRunner.class)
public class MapEnginesTest {

    private static void assertEngineOpens(Settings.MapEngines engine, Class<? extends Fragment> expected) {
        // Set before the activity is built, because the container creates its fragment from this
        // setting.
        Settings.get(RuntimeEnvironment.getApplication()).setMapEngine(engine);
        // A null track UUID opens the screen with no stored track.
        try (ActivityController<TrackViewMapActivity> controller = MapTestSupport.openTrackView(null)) {
            Fragment map = MapTestSupport.mapFragment(controller);
            // Both the expected class and a created view are required.
            assertTrue(engine + " gave " + map, expected.isInstance(map) && map.getView() != null);
        }
    }

    @Test
    public void openStreetMap() {
        assertEngineOpens(Settings.MapEngines.OPEN_STREET_MAP, MapOpenStreetSupportFragment.class);
    }

    @Test
    public void googleMap() {
        assertEngineOpens(Settings.MapEngines.GOOGLE_MAP, MapGoogleSupportFragment.class);
    }

    @Test
    public void yandexMap() {
        assertEngineOpens(Settings.MapEngines.YANDEX_MAP, MapYandexSupportFragment.class);
    }

    @Test
    public void ruStoreMap() {
        assertEngineOpens(Settings.MapEngines.RUSTORE_MAP, MapVKSupportFragment.class);
    }

    /** The in-map layers button offers the other engines; choosing one switches to it. */
    @Test
    public void layersMenuSwitchesTheEngine() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        settings.setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
        try (ActivityController<TrackViewMapActivity> controller = MapTestSupport.openTrackView(null)) {
            controller.get().findViewById(R.id.map_layers).performClick();
            // Idling shows the ContextMenuDialogFragment that the click posted, which is then
            // found by its TAG.
            shadowOf(Looper.getMainLooper()).idle();
            ContextMenuDialogFragment menu = (ContextMenuDialogFragment)
                    controller.get().getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG);
            // The row is found by its visible text and then walked up to its clickable parent.
            View item = clickableWithText(menu.getView(), controller.get().getString(R.string.switch_to_yandex_map));
            item.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The result is checked in the stored setting, not by the fragment's class.
            assertEquals(Settings.MapEngines.YANDEX_MAP, settings.getMapEngine());
        }
    }

    /** Opening a track fits the camera to the whole track, not to a close-up of its middle. */
    @Test
    public void openStreetMapShowsTheWholeTrack() throws Exception {
        // The track runs northwards from latitude 55.700 to 55.730 at longitude 37.6.
        Track track = MapTestSupport.storedTrack();
        Settings.get(RuntimeEnvironment.getApplication()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
        try (ActivityController<TrackViewMapActivity> controller = MapTestSupport.openTrackView(track.getUUID())) {
            MapView mapView = controller.get().findViewById(R.id.open_street_map);
            // Waits until the centre is within 0.001 of 55.715, the midpoint (55.700 + 55.730) /
            // 2, which means the camera has moved to the track.
            MapTestSupport.await(() -> Math.abs(mapView.getMapCenter().getLatitude() - 55.715) < 1e-3);
            BoundingBox shown = mapView.getBoundingBox();
            // both ends show (the camera fit leaves them on the edge)
            assertTrue(shown.toString(), shown.getLatSouth() < 55.7 + 1e-4 && shown.getLatNorth() > 55.73 - 1e-4);
        }
    }

    /** A photo deleted in the pager opened from the track's photo marker leaves the map's track too. */
    @Test
    public void openStreetMapTakesBackThePhotosChangedInThePager() throws Exception {
        // The photos sit at the same coordinates as the track points for i = 0 and i = 10.
        TrackPhoto first = new TrackPhoto("first.jpg", new TrackLocation(37.6, 55.70));
        TrackPhoto second = new TrackPhoto("second.jpg", new TrackLocation(37.6, 55.71));
        Track track = MapTestSupport.storedTrack(first, second);
        Settings.get(RuntimeEnvironment.getApplication()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
        try (ActivityController<TrackViewMapActivity> controller = MapTestSupport.openTrackView(track.getUUID())) {
            MapOpenStreetSupportFragment map = (MapOpenStreetSupportFragment) MapTestSupport.mapFragment(controller);
            MapTestSupport.await(() -> map.getTrack() != null);
            // Clicking the second photo's marker starts the pager for a result.
            map.onMarkerClick(map.getTrack().getPhotoFiles().get(1));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();

            // the pager gets its own copy of the extras, as from another activity
            Parcel parcel = Parcel.obtain();
            // A round trip through a Parcel gives the pager an intent that shares no objects with
            // the map's. The data position is reset to 0 before reading, and the parcel is
            // recycled afterwards.
            started.intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent pagerIntent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            TrackImagesPagerActivity pager = Robolectric.buildActivity(TrackImagesPagerActivity.class, pagerIntent).setup().get();
            // clickMenuItem returns true only if the delete item was found and handled.
            assertTrue(shadowOf(pager).clickMenuItem(R.id.menu_delete_photo_item));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Delivers the pager's result code and intent to the map activity, as if the pager had
            // finished.
            shadowOf(controller.get()).receiveResult(started.intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();

            // Only the first photo is left, which shows the second was dropped from the map's own
            // track.
            assertEquals(1, map.getTrack().getPhotoFiles().size());
            assertEquals("first.jpg", map.getTrack().getPhotoFiles().get(0).getPhotoFileName());
        }
    }

    /** The clickable row holding a text view with this text. */
    private static View clickableWithText(View view, String text) {
        View found = textView(view, text);
        while (found != null && !found.hasOnClickListeners()) found = (View) found.getParent();
        return found;
    }

    private static View textView(View view, String text) {
        // contentEquals compares the text as a CharSequence; the search is depth-first, and the
        // first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
