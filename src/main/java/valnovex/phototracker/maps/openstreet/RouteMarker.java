package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

/**
 * Marker of a route's start, end or stop point.
 */
public class RouteMarker extends UserMarker {

    public RouteMarker(MapView mapView) {
        super(mapView);
    }
}
