package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

/**
 * Marker of the geo-marked location (Settings.getGeoMarkedLocation); its related object is the
 * GeoPoint.
 */
public class GeoTrackLocationMarker extends UserMarker {

    public GeoTrackLocationMarker(MapView mapView) {
        super(mapView);
    }
}
