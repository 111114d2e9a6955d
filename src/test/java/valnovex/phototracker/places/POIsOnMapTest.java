/*
 * Stores four POIs through POIDbHelper, runs POIOpenStreetSearchTask over the map of
 * TrackViewMapActivity for one bounding box, and checks which POIMarker overlays appear. The task
 * runs asynchronously and reports through a lambda that sets a flag, which await polls while
 * idling the main looper. Markers are then keyed by their POI's description so the check is on
 * sorted names. Each marker's bubble is opened by calling its click listener, read through
 * reflection, to see whether the remove button shows.
 */
package valnovex.phototracker.places;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.places.PlacesTestSupport.await;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.openstreet.POIMarker;
import valnovex.phototracker.maps.openstreet.POIOpenStreetSearchTask;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.User;

/** Job 27: the POIs inside the map's bounds that the user may see become markers; only his own offer editing. */
@RunWith(RobolectricTestRunner.class)
public class POIsOnMapTest {

    @Test
    public void visiblePOIsInsideTheBoundsBecomeMarkersAndOnlyOwnOnesAreEditable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User me = new User(UUID.randomUUID());
        me.setAccessToken(UUID.randomUUID());
        CurrentUser.get(context).saveCurrentUser(me);
        UUID someone = UUID.randomUUID();
        // Inside the box set below (lat 59.9 to 60.1, lon 29.9 to 30.1) and owned by the signed-in
        // user, so it is expected although private.
        insert("my private one", me.getUUID(), AccessTypes.PRIVATE_TYPE, 60.00, 30.00, context);
        insert("someone's public one", someone, AccessTypes.PUBLIC_TYPE, 60.05, 30.05, context);
        // Inside the box but private to another user, so the expected result leaves it out.
        insert("someone's private one", someone, AccessTypes.PRIVATE_TYPE, 60.02, 30.02, context);
        // Latitude 61.00 is above the box's 60.1 edge, so this public POI of the user's own is
        // expected to be missing.
        insert("mine, far away", me.getUUID(), AccessTypes.PUBLIC_TYPE, 61.00, 30.00, context);

        // setup() drives the activity through its lifecycle to resumed, and closing the controller
        // in try-with-resources tears it down once the checks are done.
        try (ActivityController<TrackViewMapActivity> controller = Robolectric.buildActivity(TrackViewMapActivity.class,
                TrackViewMapActivity.newIntent(context, null, true)).setup()) {
            // Idling runs whatever setup posted to the main looper before the fragment and map
            // view are looked up.
            shadowOf(Looper.getMainLooper()).idle();
            MapSupport map = (MapSupport) controller.get().getSupportFragmentManager().findFragmentById(R.id.map_container);
            MapView mapView = controller.get().findViewById(R.id.open_street_map);
            AtomicBoolean done = new AtomicBoolean();
            // The lambda is the completion callback; it only sets the flag that await polls, so
            // the test goes on once the task reports back.
            new POIOpenStreetSearchTask(mapView, map, context, null, () -> done.set(true))
                    .executeAsync(new LatLngBounds(new LatLng(59.9, 29.9), new LatLng(60.1, 30.1)));
            await(done::get);

            Map<String, Marker> markers = new TreeMap<>();
            for (Overlay overlay : mapView.getOverlays()) {
                // Each POIMarker carries its POI as related object; the TreeMap orders markers by
                // description so the key set prints in a fixed order whatever order they were
                // added in.
                if (overlay instanceof POIMarker) markers.put(((POI) ((Marker) overlay).getRelatedObject()).getDescription(), (Marker) overlay);
            }
            // Two of the four: the other user's private POI and the user's own POI at latitude 61
            // are absent.
            assertEquals("[my private one, someone's public one]", markers.keySet().toString());

            // the bubble of each offers "edit" and "remove" only to the POI's owner
            assertEquals(View.VISIBLE, bubbleRemoveButton(markers.get("my private one"), mapView).getVisibility());
            // GONE rather than INVISIBLE: for another user's public POI the button takes no space
            // in the bubble.
            assertEquals(View.GONE, bubbleRemoveButton(markers.get("someone's public one"), mapView).getVisibility());
        }
        // Signing off after the controller closes keeps the saved user out of later tests.
        CurrentUser.get(context).logOffUser();
    }

    /**
     * Builds an active POI with the given owner, access type, description and position, using the
     * default time zone, and stores it through POIDbHelper.insertSynced.
     */
    private static void insert(String description, UUID owner, AccessTypes access, double lat, double lon, Context context) {
        POI poi = new POI();
        poi.setActive(DbSchema.ACTIVE);
        poi.setTimeZone(TimeZone.getDefault().getID());
        poi.setUserUUID(owner);
        poi.setAccessType(access);
        poi.setDescription(description);
        poi.setLatitude(lat);
        poi.setLongitude(lon);
        POIDbHelper.get(context).insertSynced(poi);
    }

    /** Taps the marker (its click listener, as osmdroid does on a hit) and returns its bubble's remove button. */
    private static View bubbleRemoveButton(Marker marker, MapView mapView) throws Exception {
        // Closing every open bubble first leaves only this marker's window open after the click,
        // so get(0) below is the right one.
        InfoWindow.closeAllInfoWindowsOn(mapView);
        // The name mOnMarkerClickListener must match osmdroid's private field in Marker; if it
        // differs, getDeclaredField throws NoSuchFieldException and the test fails.
        Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
        listener.setAccessible(true);
        ((Marker.OnMarkerClickListener) listener.get(marker)).onMarkerClick(marker, mapView);
        // Idling runs anything the click posted to the main looper before the bubble's views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return InfoWindow.getOpenedInfoWindowsOn(mapView).get(0).getView().findViewById(R.id.remove_button);
    }
}
