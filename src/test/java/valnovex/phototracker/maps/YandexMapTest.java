/*
 * Checks that the Yandex MapKit engine, chosen in Settings, draws a stored track when the track
 * view opens. It expects the track line, markers at both ends, and per-kilometre distance markers
 * that thin out when zooming out. The helpers walk the map's object tree recursively, because
 * objects can sit in nested collections, and pick out polylines, placemarks and distance markers
 * from the flat list. The test waits for each of these, since drawing and camera fitting finish
 * after the activity starts.
 */
package valnovex.phototracker.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.maps.openstreet.DistanceMarker;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;

/** The Yandex engine draws a stored track on the (stand-in) map when the track view opens. */
@RunWith(RobolectricTestRunner.class)
public class YandexMapTest {

    /**
     * Depth-first walk that adds each child before descending into it, so a nested collection and
     * its members both appear in the flat list.
     */
    private static void collect(MapObjectCollection collection, List<MapObject> out) {
        for (MapObject object : collection.getChildren()) {
            out.add(object);
            if (object instanceof MapObjectCollection) collect((MapObjectCollection) object, out);
        }
    }

    private static List<MapObject> objects(MapView mapView) {
        List<MapObject> out = new ArrayList<>();
        collect(mapView.getMap().getMapObjects(), out);
        return out;
    }

    /**
     * Identifies the track line by point count alone. It returns null until a polyline with that
     * many points exists, which the await uses as its signal.
     */
    private static PolylineMapObject trackLine(MapView mapView, int points) {
        for (MapObject object : objects(mapView)) {
            if (object instanceof PolylineMapObject && ((PolylineMapObject) object).getGeometry().getPoints().size() == points) {
                return (PolylineMapObject) object;
            }
        }
        return null;
    }

    /**
     * Matches a placemark by coordinates within 1e-9 degrees, so only a marker placed on that
     * exact location counts.
     */
    private static boolean placemarkAt(MapView mapView, TrackLocation location) {
        for (MapObject object : objects(mapView)) {
            if (object instanceof PlacemarkMapObject) {
                Point p = ((PlacemarkMapObject) object).getGeometry();
                if (Math.abs(p.getLatitude() - location.getLatitude()) < 1e-9 && Math.abs(p.getLongitude() - location.getLongitude()) < 1e-9) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Distance markers are the placemarks carrying a Long as user data, the kilometre number.
     * Hidden ones are left out, so the list shows what the current zoom displays.
     */
    private static List<Long> shownDistanceMarkers(MapView mapView) {
        List<Long> shown = new ArrayList<>();
        for (MapObject object : objects(mapView)) {
            if (object instanceof PlacemarkMapObject && object.getUserData() instanceof Long && object.isVisible()) {
                shown.add((Long) object.getUserData());
            }
        }
        return shown;
    }

    @Test
    public void trackViewPlacesTheTrackLineEndsAndDistanceMarkers() throws Exception {
        // 31 points northwards, 0.001 degrees (about 111 m) apart: 3.3 km
        Track track = MapTestSupport.storedTrack();
        List<TrackLocation> locations = track.getTrackData();

        // The engine is chosen before the view opens, so the track view builds its map with this
        // engine's view.
        Settings.get(RuntimeEnvironment.getApplication()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
        try (ActivityController<TrackViewMapActivity> controller = MapTestSupport.openTrackView(track.getUUID())) {
            MapView mapView = controller.get().findViewById(R.id.yandex_map);
            // 31 points means the whole stored track drawn as one line.
            MapTestSupport.await(() -> trackLine(mapView, 31) != null);

            assertTrue("start marker", placemarkAt(mapView, locations.get(0)));
            // Index 30 is the last of the 31 points.
            assertTrue("end marker", placemarkAt(mapView, locations.get(30)));

            // the camera is fitted to the track, and at that zoom every whole-kilometre marker shows
            MapTestSupport.await(() -> Math.abs(mapView.getMap().getCameraPosition().getTarget().getLatitude() - 55.715) < 1e-3);
            // 3.3 km yields the whole-kilometre markers 1, 2 and 3, in that order, all visible at
            // the fitted zoom.
            assertEquals(List.of(1L, 2L, 3L), shownDistanceMarkers(mapView));

            // zooming out thins them by the distance-marker rule
            controller.get().findViewById(R.id.zoom_out_button).performClick();
            // Waits until at least one marker is hidden, then builds the expected set from
            // DistanceMarker's own rule at the new zoom. This way the test does not fix which
            // markers survive.
            MapTestSupport.await(() -> shownDistanceMarkers(mapView).size() < 3);
            float zoom = mapView.getMap().getCameraPosition().getZoom();
            List<Long> expected = new ArrayList<>();
            for (long id = 1; id <= 3; id++) {
                if (DistanceMarker.isDistanceMarkerVisible(id, zoom)) expected.add(id);
            }
            assertEquals(expected, shownDistanceMarkers(mapView));
        }
    }
}
