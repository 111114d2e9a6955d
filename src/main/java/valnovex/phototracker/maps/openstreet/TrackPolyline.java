package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.overlay.Polyline;

/**
 * Line of the shown track; clearTrackData removes it with the track.
 */
public class TrackPolyline extends Polyline {

    public TrackPolyline() {
        super();
    }
}
