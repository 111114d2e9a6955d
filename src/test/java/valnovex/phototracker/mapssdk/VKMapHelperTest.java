/*
 * Checks two VKMapHelper functions for the web-view map. restoreMapState copies the saved centre,
 * zoom and layer from Settings into the global start options, and createPolyline turns a list of
 * points into polyline data. The global config is shared process state: the first test reads the
 * API key already set there, then overwrites the start options.
 */
package valnovex.phototracker.mapssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.brisarex.geo.data.CompassLocationMode;
import ru.brisarex.geo.data.MapStyle;
import ru.brisarex.geo.mapssdk.LogoConfig;
import ru.brisarex.geo.mapssdk.MapGlobalConfigKt;
import ru.brisarex.geo.mapssdk.MapStartOptions;
import valnovex.phototracker.Settings;
import valnovex.phototracker.maps.vk.VKMapHelper;

/** The web-view map starts where the user left it, and tracks go to it as encoded polylines. */
@RunWith(RobolectricTestRunner.class)
public class VKMapHelperTest {

    @Test
    public void startOptionsComeFromTheSavedMapState() {
        Context context = RuntimeEnvironment.getApplication();
        // the Application has already set the key for the maps that follow
        assertFalse(MapGlobalConfigKt.getMapGlobalConfig().getApiKey().isEmpty());

        Settings settings = Settings.get(context);
        settings.setRuStoreLat(59.93);
        settings.setRuStoreLon(30.31);
        settings.setRuStoreZoom(11.0);
        // The DARK layer setting should come back as the Dark style.
        settings.setRuStoreMapLayer(Settings.RuStoreMapLayers.DARK);

        // Reads the Settings values just written, so it has to run after them.
        VKMapHelper.Companion.restoreMapState(context);

        MapStartOptions options = MapGlobalConfigKt.getMapGlobalConfig().getStartOptions();
        assertEquals(59.93, options.getCenter().getLatitude(), 0.0);
        assertEquals(30.31, options.getCenter().getLongitude(), 0.0);
        assertEquals(11f, options.getZoomLevel(), 0f);
        assertSame(MapStyle.Dark.INSTANCE, options.getStyle());
        // No setting is written for compass mode or logo position, yet they come out as FreeArrow
        // and bottom-left.
        assertSame(CompassLocationMode.FreeArrow, options.getCompassLocationMode());
        assertSame(LogoConfig.Alignment.BottomLeft.INSTANCE, options.getLogoConfig().getLogoAlignment());
    }

    @Test
    public void trackPolylineIsEncoded() {
        // The name passed with the points is track; only the encoded data is checked.
        String encoded = VKMapHelper.Companion.createPolyline(Arrays.asList(
                new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)), "track").getPolylineData();

        // The expected string is compared whole, so any change in rounding or point order shows up
        // here.
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", encoded);
    }
}
