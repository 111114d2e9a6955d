/*
 * Runs SearchMapPlacesTask against a StandInServer started once for the class, and drives
 * SearchMapPlacesListActivity to add a found place as a POI. The search helper wraps the
 * asynchronous task in a flag and a result reference that await polls, so a test gets each result
 * as a plain return value. The first test checks the names returned with and without a bounding
 * box and the query the server recorded. The second test picks the Berlin Cathedral row, adds it
 * through its menu, and checks the activity's result and the POI written to the database.
 */
package valnovex.phototracker.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.places.PlacesTestSupport.await;
import static valnovex.phototracker.harness.PopupMenus.clickPopupItem;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import standin.StandInServer;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.SearchMapPlacesListActivity;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.SearchMapPlacesListFragment;
import valnovex.phototracker.model.MapPlaceInfo;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.nominatim.OnSearchMapPlacesTaskCompleted;
import valnovex.phototracker.nominatim.SearchMapPlacesTask;

/** Job 54: place search through the Nominatim stand-in, and a result added as a POI. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {
    private static StandInServer standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandInServer.start();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.close();
    }

    @Test
    public void searchFindsTheMatchingPlacesAndKeepsToTheViewbox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // Null for both corners gives a search with no viewbox; the check only needs both
        // cathedrals present, not an exact list.
        List<String> everywhere = names(search("cathedral", null, null, context));
        assertTrue(everywhere.toString(), everywhere.contains("Berlin Cathedral") && everywhere.contains("Cologne Cathedral"));

        // Corners (52.4, 13.2) and (52.6, 13.6) span Berlin only, so of the cathedrals just
        // Berlin's is expected.
        List<MapPlaceInfo> inBerlin = search("cathedral", new LatLng(52.4, 13.2), new LatLng(52.6, 13.6), context);
        assertEquals(List.of("Berlin Cathedral"), names(inBerlin));
        // A 1e-7 tolerance matches the seven decimals of the expected coordinates.
        assertEquals(52.5190853, inBerlin.get(0).getLat(), 1e-7);
        assertEquals(13.4010546, inBerlin.get(0).getLon(), 1e-7);
        // The viewbox goes out as lon,lat of the first corner then lon,lat of the second, the
        // commas URL-encoded as %2C, giving 13.2%2C52.4%2C13.6%2C52.6; bounded=1 tells Nominatim
        // to keep results inside it.
        assertTrue(standIn.requests.toString(), standIn.requests.stream().anyMatch(
                r -> r.contains("format=jsonv2") && r.contains("viewbox=13.2%2C52.4%2C13.6%2C52.6") && r.contains("bounded=1")));

        // nothing found reaches the listener as null
        assertNull(search("atlantis", null, null, context));
    }

    @Test
    public void aPlaceFoundOnTheSearchScreenIsAddedAsAPOI() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ActivityController<SearchMapPlacesListActivity> controller = Robolectric.buildActivity(
                SearchMapPlacesListActivity.class, SearchMapPlacesListActivity.newIntent("Berlin", true, context)).setup()) {
            Activity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            // Waiting on the child count as well as the adapter count makes sure the three rows
            // exist as views before they are searched by text below.
            await(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
            // The count view shows the number of results as text.
            assertEquals("3", ((TextView) activity.findViewById(R.id.count_text_view)).getText().toString());

            View row = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView description = list.getChildAt(i).findViewById(R.id.description_text_view);
                // Rows are matched on the start of their description, which holds the whole
                // display name; if none matches, row stays null and the click below throws
                // NullPointerException.
                if (description.getText().toString().startsWith("Berlin Cathedral")) row = list.getChildAt(i);
            }
            row.findViewById(R.id.menu_button).performClick();
            // Selects the add entry in the popup that the menu button just opened.
            clickPopupItem(R.id.menu_add_poi);

            ShadowActivity shadow = shadowOf(activity);
            // Adding the place finishes the screen with RESULT_OK and a TrackLocation extra
            // carrying the place's position.
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            TrackLocation shown = (TrackLocation) shadow.getResultIntent().getSerializableExtra(SearchMapPlacesListFragment.EXTRA_POS_TRACK_LOCATION);
            assertEquals(52.5190853, shown.getLatitude(), 1e-7);

            // Exactly one POI of the user's own: the add stored a single entry, with the full
            // display name as its description.
            List<POI> pois = POIDbHelper.get(activity).getMyPOIs();
            assertEquals(1, pois.size());
            assertEquals("Berlin Cathedral, Am Lustgarten, Berlin, Germany", pois.get(0).getDescription());
            assertEquals(52.5190853, pois.get(0).getLatitude(), 1e-7);
            assertEquals(13.4010546, pois.get(0).getLongitude(), 1e-7);
            // The added POI is stored with NOT_SYNC as its sync state.
            assertEquals(DbSchema.NOT_SYNC, pois.get(0).getSync());
        }
    }

    /**
     * Returns the list passed to onTaskCompleted, or null when the task was cancelled or completed
     * with null; the first test relies on a search with no hits giving null.
     */
    private static List<MapPlaceInfo> search(String query, LatLng min, LatLng max, Context context) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // AtomicReference and AtomicBoolean let the anonymous listener set values that belong to
        // this method, since a captured local cannot be reassigned.
        AtomicReference<List<MapPlaceInfo>> result = new AtomicReference<>();
        new SearchMapPlacesTask(query, min, max, context, new OnSearchMapPlacesTaskCompleted() {
            @Override
            public void onTaskCompleted(List<MapPlaceInfo> places) {
                result.set(places);
                done.set(true);
            }

            @Override
            public void onTaskCancelled() {
                // Cancelling only ends the wait; result stays null.
                done.set(true);
            }
        }).executeAsync();
        await(done::get);
        return result.get();
    }

    private static List<String> names(List<MapPlaceInfo> places) {
        // Keeps the text before the first comma of each display name, e.g. "Berlin Cathedral, Am
        // Lustgarten, Berlin, Germany" gives "Berlin Cathedral".
        return places.stream().map(p -> p.getDisplay_name().split(",")[0]).collect(Collectors.toList());
    }
}
