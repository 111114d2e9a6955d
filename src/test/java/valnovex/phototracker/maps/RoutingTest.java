/*
 * Drives route building on the map fragment from start to finish under Robolectric. A test sets
 * start, end and optional stop points on MapRouteSupport, calls rebuildRoutes, then waits for the
 * result, either through the rebuild callback or by polling the screen. Routing requests go to a
 * server opened with StandInServer for the length of each test, and the assertions check its
 * recorded request paths and the geometry it returns. Settings is shared between tests, so the
 * route type or current route is set first; the built route is also written back there.
 */
package valnovex.phototracker.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.fragment.MapRouteSupport;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.TrackUtils;

/** A map screen builds its route through the routing replacement, which asks the route service. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /**
     * Three points on one meridian, each 0.01 degrees of latitude apart, so the legs have equal,
     * known lengths and STOP lies exactly between FROM and TO.
     */
    private static final GeoPoint FROM = new GeoPoint(55.70, 37.60);
    private static final GeoPoint STOP = new GeoPoint(55.71, 37.60);
    private static final GeoPoint TO = new GeoPoint(55.72, 37.60);

    /**
     * Turns the road into the overlay osmdroid would draw, then checks its points in order against
     * the expected ones to within 1e-5 degrees on each axis. A count mismatch fails before any
     * coordinate is compared.
     */
    private static void assertLine(Road road, GeoPoint... expected) {
        List<GeoPoint> points = RoadManager.buildRoadOverlay(road).getActualPoints();
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i].getLatitude(), points.get(i).getLatitude(), 1e-5);
            assertEquals(expected[i].getLongitude(), points.get(i).getLongitude(), 1e-5);
        }
    }

    @Test
    public void routeWithAStopIsBuiltAndReversed() throws Exception {
        // The bike type makes the fragment ask for the cycling profile, which the request-path
        // check and the 15 km/h duration below depend on.
        Settings.get(RuntimeEnvironment.getApplication()).setCurrentRouteType(Track.TrackTypes.BIKE_TRACK_TYPE);
        // Filled from the rebuild callback. Polling it with a timeout lets the test wait for each
        // completion in turn: one for the build, one for the reverse.
        LinkedBlockingQueue<Boolean> completed = new LinkedBlockingQueue<>();
        try (StandInServer server = StandInServer.start();
             ActivityController<TrackViewMapActivity> controller = MapTestSupport.openTrackView(null)) {
            MapRouteSupport map = (MapRouteSupport) MapTestSupport.mapFragment(controller);
            map.setOnRebuildRoutesCallback(new MapRouteSupport.OnRebuildRoute() {
                @Override
                public void onRebuildStarting() {
                }

                @Override
                public void onRebuildComplete(boolean bSuccessful, boolean bWithDeletedRoutes) {
                    completed.add(bSuccessful);
                }
            });
            map.setRouteFromPoint(FROM);
            map.setRouteToPoint(TO);
            map.getRoute().addStopPoint(STOP);
            map.rebuildRoutes();
            // A timeout gives null and a failed rebuild gives false, and both fail here. Each poll
            // consumes one completion from the shared queue.
            assertEquals(Boolean.TRUE, completed.poll(15, TimeUnit.SECONDS));

            Road road = map.getRoute().getCurrentRoad();
            assertEquals(Road.STATUS_OK, road.mStatus);
            assertLine(road, FROM, STOP, TO);
            // two legs of 0.01 degrees of latitude: 2 x 1.112 km, cycled at 15 km/h
            assertEquals(2.224, road.mLength, 0.005);
            // Duration in seconds is kilometres divided by 15 km/h, times 3600: 2.224 / 15 * 3600
            // is about 534 s, with 2 s allowed either way.
            assertEquals(road.mLength / 15 * 3600, road.mDuration, 2);
            // Only the latest request is checked. Coordinates go as longitude,latitude with six
            // decimals, and the stop sits between start and end.
            assertTrue(server.requests.get(server.requests.size() - 1).contains("/route/v1/cycling/37.600000,55.700000;37.600000,55.710000;37.600000,55.720000"));
            // the built route is kept for the next start
            Route saved = Settings.get(RuntimeEnvironment.getApplication()).getCurrentRoute();
            // Settings hands back a route whose current road has the length just built.
            assertEquals(road.mLength, saved.getCurrentRoad().mLength, 1e-9);

            // Reversing starts another rebuild, reported through the same callback. The line comes
            // back end to start with the stop still in the middle.
            map.reverseRoute();
            assertEquals(Boolean.TRUE, completed.poll(15, TimeUnit.SECONDS));
            assertLine(map.getRoute().getCurrentRoad(), TO, STOP, FROM);
        }
    }

    @Test
    public void aTwoPointRouteOnTheStartScreenHasANextRoadDrawnWithItsOwnDistance() throws Exception {
        Settings.get(RuntimeEnvironment.getApplication()).setCurrentRoute(null); // none kept from another test
        try (StandInServer server = StandInServer.start();
             ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            // Runs posted main-looper work so the start screen's fragments are attached before the
            // map fragment is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            StartScreenActivity screen = controller.get();
            MapRouteSupport map = (MapRouteSupport) screen.getSupportFragmentManager().findFragmentById(R.id.map_container);
            map.setRouteFromPoint(FROM);
            map.setRouteToPoint(TO);
            map.rebuildRoutes();
            TextView distance = screen.findViewById(R.id.route_distance_text_view);
            // the counter shows only with more than one road
            MapTestSupport.await(() -> distance.getText().length() > 0
                    && screen.findViewById(R.id.route_roads_frame_view).getVisibility() == View.VISIBLE);
            // The counter is one-based: two roads came back for a two-point route, and the first
            // is current.
            assertEquals("1", ((TextView) screen.findViewById(R.id.route_current_text_view)).getText().toString());
            assertEquals("2", ((TextView) screen.findViewById(R.id.route_count_text_view)).getText().toString());
            Road first = map.getRoute().getCurrentRoad();

            // Tapping the roads frame moves to the next road. Idling the main looper lets the
            // click's UI updates land before they are read.
            screen.findViewById(R.id.route_roads_frame_view).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Road second = map.getRoute().getCurrentRoad();
            assertEquals("2", ((TextView) screen.findViewById(R.id.route_current_text_view)).getText().toString());
            // through a point off the middle by a quarter of the way: sqrt(1 + 1/4) times as long, at the same speed
            assertEquals(first.mLength * Math.sqrt(1.25), second.mLength, 0.005);
            // Duration scales by the same factor because the speed is unchanged; 2 s tolerance.
            assertEquals(first.mDuration * Math.sqrt(1.25), second.mDuration, 2);
            // The distance label now follows the current, second road rather than the first.
            assertEquals(TrackUtils.getDistanceFormatted(second.mLength, screen), distance.getText().toString());
            // Counts overlays that are three-point polylines. The second road is the only line
            // with three points, so one match means it is drawn exactly once.
            int drawn = 0;
            for (Overlay overlay : ((MapView) screen.findViewById(R.id.open_street_map)).getOverlays()) {
                if (overlay instanceof Polyline && ((Polyline) overlay).getActualPoints().size() == 3) drawn++;
            }
            assertEquals(1, drawn);
            // The middle point lies a quarter of the 0.02-degree span west, that is 0.005 degrees
            // in ground distance. Dividing by cos(latitude) turns this into longitude: cos 55.71°
            // is about 0.563, giving about 0.00888 degrees.
            assertLine(second, FROM, new GeoPoint(55.71, 37.60 - 0.005 / Math.cos(Math.toRadians(55.71))), TO);
        }
    }
}
