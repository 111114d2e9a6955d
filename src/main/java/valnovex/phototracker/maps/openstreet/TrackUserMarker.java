package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

/**
 * Marker of the shown track (start, end, finish, comments); clearTrackData removes it with the
 * track.
 */
public class TrackUserMarker extends UserMarker {

    public TrackUserMarker(MapView mapView) {
        super(mapView);
    }
}
