/*
 * Drives the POI point editor end to end: a synced POI at 60.0, 30.0 is inserted, the editor opens
 * on it, the marker's click listener and the move popup item put the map into move mode, a single
 * tap picks the new place, and the move and save buttons store it. The asserts check that
 * confirming the move alone leaves the database unchanged, and that saving stores the tapped
 * coordinates, keeps the description, marks the POI not synced and sets RESULT_OK.
 */
package valnovex.phototracker.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.harness.PopupMenus.clickPopupItem;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.POIEditPointMapActivity;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.model.POI;

/** Job 53: moving a POI's point in the map editor (behind its pro gate) changes the saved POI. */
@RunWith(RobolectricTestRunner.class)
public class POIEditPointTest {

    @Test
    public void aPointMovedAndSavedInTheEditorIsStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        POI poi = new POI();
        poi.setActive(DbSchema.ACTIVE);
        poi.setDescription("Old mill");
        poi.setLatitude(60.0);
        poi.setLongitude(30.0);
        // Inserted as synced, so the NOT_SYNC check at the end shows that saving the move flags it
        // for upload.
        POIDbHelper.get(context).insertSynced(poi);

        try (ActivityController<POIEditPointMapActivity> controller = Robolectric.buildActivity(POIEditPointMapActivity.class,
                POIEditPointMapActivity.newIntent(context, poi.getUUID())).setup()) {
            // Runs posted work so the map's overlays and markers exist before they are searched.
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            MapView mapView = activity.findViewById(R.id.open_street_map);

            // tap the POI's marker and choose "move"
            Marker marker = null;
            // The marker is chosen by its related object being a POI; if several match, the last
            // one wins.
            for (Overlay overlay : mapView.getOverlays()) {
                if (overlay instanceof Marker && ((Marker) overlay).getRelatedObject() instanceof POI) marker = (Marker) overlay;
            }
            // The listener the activity installed is read by reflection so it can be run directly,
            // as a tap on the marker would.
            Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
            listener.setAccessible(true);
            ((Marker.OnMarkerClickListener) listener.get(marker)).onMarkerClick(marker, mapView);
            // Choosing move must show the confirm frame, which the next assert checks.
            clickPopupItem(R.id.menu_move_item);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.move_point_confirm_frame).getVisibility());

            // tap the new place on the map and confirm the move
            int x = mapView.getWidth() / 4, y = mapView.getHeight() / 4;
            // A quarter of the way in from the top-left corner; fromPixels gives the map place for
            // that pixel, and the assert ensures its latitude differs from 60.0 so the move is
            // observable.
            IGeoPoint target = mapView.getProjection().fromPixels(x, y);
            assertNotEquals(60.0, target.getLatitude(), 1e-6);
            MapEventsOverlay taps = null;
            for (Overlay overlay : mapView.getOverlays()) {
                if (overlay instanceof MapEventsOverlay) taps = (MapEventsOverlay) overlay;
            }
            // The tap goes to the MapEventsOverlay at the same x, y that were converted above, so
            // the editor should pick exactly target.
            taps.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), mapView);
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.move_point_confirm_button).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.save_confirm_frame).getVisibility());
            // Confirming the move only updates the pending point: the stored latitude stays 60.0
            // until save is pressed.
            assertEquals(60.0, POIDbHelper.get(context).getPOIById(poi.getUUID()).getLatitude(), 1e-9);

            activity.findViewById(R.id.save_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            POI saved = POIDbHelper.get(context).getPOIById(poi.getUUID());
            // The saved coordinates must equal the converted tap point within 1e-9, so no rounding
            // or offset is applied on save.
            assertEquals(target.getLatitude(), saved.getLatitude(), 1e-9);
            assertEquals(target.getLongitude(), saved.getLongitude(), 1e-9);
            assertEquals("Old mill", saved.getDescription());
            assertEquals(DbSchema.NOT_SYNC, saved.getSync());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
    }
}
