package valnovex.phototracker.maps;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.vk.MapVKSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;

/** BaseMapContainerFragment creates the fragment of the engine chosen in Settings. */
@RunWith(RobolectricTestRunner.class)
public class MapEnginesTest {

    private static void assertEngineOpens(Settings.MapEngines engine, Class<? extends Fragment> expected) {
        Settings.get(RuntimeEnvironment.getApplication()).setMapEngine(engine);
        try (ActivityController<TrackViewMapActivity> controller = MapTestSupport.openTrackView(null)) {
            Fragment map = MapTestSupport.mapFragment(controller);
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
}
