package valnovex.phototracker.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.vk.MapVKSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;

/** BaseMapContainerFragment creates the fragment of the engine chosen in Settings; the map can switch it. */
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

    /** The in-map layers button offers the other engines; choosing one switches to it. */
    @Test
    public void layersMenuSwitchesTheEngine() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        settings.setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
        try (ActivityController<TrackViewMapActivity> controller = MapTestSupport.openTrackView(null)) {
            controller.get().findViewById(R.id.map_layers).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ContextMenuDialogFragment menu = (ContextMenuDialogFragment)
                    controller.get().getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG);
            View item = clickableWithText(menu.getView(), controller.get().getString(R.string.switch_to_yandex_map));
            item.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Settings.MapEngines.YANDEX_MAP, settings.getMapEngine());
        }
    }

    /** The clickable row holding a text view with this text. */
    private static View clickableWithText(View view, String text) {
        View found = textView(view, text);
        while (found != null && !found.hasOnClickListeners()) found = (View) found.getParent();
        return found;
    }

    private static View textView(View view, String text) {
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
