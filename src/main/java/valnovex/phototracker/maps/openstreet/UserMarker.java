package valnovex.phototracker.maps.openstreet;

import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import valnovex.phototracker.utils.Utils;

/**
 * Base of the app's osmdroid markers. A marker without an icon never takes taps, so it cannot
 * open an info window.
 */
public class UserMarker extends Marker {

    public UserMarker(MapView mapView) {
        super(mapView);
    }

    @Override
    public boolean hitTest(final MotionEvent event, MapView mapView) {
        if (Utils.isNull(mIcon)) {
            return false;
        }
        return super.hitTest(event, mapView);
    }
}
