/*
 * Opens the start screen with the RUSTORE_MAP engine chosen in Settings. It checks that the map
 * container holds MapVKSupportFragment and that the fragment's map view wraps a WebView that has
 * loaded the map host page.
 */
package valnovex.phototracker.mapssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.maps.sdk.views.MapView;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.maps.vk.MapVKSupportFragment;

/** With the web-view engine chosen, the start screen's map is its fragment and loads the map host page. */
@RunWith(RobolectricTestRunner.class)
public class MapVKSupportFragmentTest {

    @Test
    public void startScreenOpensTheWebViewMap() {
        // The screen reads the engine setting while building its map, so the setting goes in
        // before setup.
        Settings.get(RuntimeEnvironment.getApplication()).setMapEngine(Settings.MapEngines.RUSTORE_MAP);
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            // Idling runs the fragment transactions and page load that were posted during setup.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment map = controller.get().getSupportFragmentManager().findFragmentById(R.id.map_container);
            // The message names the fragment found, which shows which engine took the container if
            // the check fails.
            assertTrue("map engine " + map, map instanceof MapVKSupportFragment);

            MapView mapView = map.requireView().findViewById(R.id.rustore_map);
            // The web view is the map view's first child.
            WebView page = (WebView) mapView.getChildAt(0);
            // The shadow records the last URL the web view was asked to load, which shows which
            // page the map requested.
            assertEquals("https://maps.pelraro.ru/", shadowOf(page).getLastLoadedUrl());
        }
    }
}
