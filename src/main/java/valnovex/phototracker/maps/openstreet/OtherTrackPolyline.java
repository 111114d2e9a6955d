package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.overlay.Polyline;

/**
 * Line of another track. clearTrackData skips it, so other tracks stay on the map when the own
 * track is redrawn.
 */
public class OtherTrackPolyline extends Polyline {

    public OtherTrackPolyline() {
        super();
    }

    /**
     * Back to the normal width of another track's line.
     */
    public void unHighLight() {
        setWidth(5);
    }
}
