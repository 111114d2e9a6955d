package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

/**
 * Marker of the current location (or of a friend's location). It is not a TrackUserMarker, so
 * clearTrackData leaves it on the map.
 */
public class CurrentLocationMarker extends UserMarker {

    public CurrentLocationMarker(MapView mapView) {
        super(mapView);
    }
}
