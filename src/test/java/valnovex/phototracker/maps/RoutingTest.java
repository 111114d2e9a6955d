package valnovex.phototracker.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.fragment.MapRouteSupport;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;

/** A map screen builds its route through the routing replacement, which asks the route service. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private static final GeoPoint FROM = new GeoPoint(55.70, 37.60);
    private static final GeoPoint STOP = new GeoPoint(55.71, 37.60);
    private static final GeoPoint TO = new GeoPoint(55.72, 37.60);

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
        Settings.get(RuntimeEnvironment.getApplication()).setCurrentRouteType(Track.TrackTypes.BIKE_TRACK_TYPE);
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
            assertEquals(Boolean.TRUE, completed.poll(15, TimeUnit.SECONDS));

            Road road = map.getRoute().getCurrentRoad();
            assertEquals(Road.STATUS_OK, road.mStatus);
            assertLine(road, FROM, STOP, TO);
            // two legs of 0.01 degrees of latitude: 2 x 1.112 km, cycled at 15 km/h
            assertEquals(2.224, road.mLength, 0.005);
            assertEquals(road.mLength / 15 * 3600, road.mDuration, 2);
            assertTrue(server.requests.get(server.requests.size() - 1).contains("/route/v1/cycling/37.600000,55.700000;37.600000,55.710000;37.600000,55.720000"));
            // the built route is kept for the next start
            Route saved = Settings.get(RuntimeEnvironment.getApplication()).getCurrentRoute();
            assertEquals(road.mLength, saved.getCurrentRoad().mLength, 1e-9);

            map.reverseRoute();
            assertEquals(Boolean.TRUE, completed.poll(15, TimeUnit.SECONDS));
            assertLine(map.getRoute().getCurrentRoad(), TO, STOP, FROM);
        }
    }
}
