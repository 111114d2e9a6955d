package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

/**
 * Marker of another track. It keeps that track's colour, so a search can tell a redrawn marker
 * from an unchanged one. clearTrackData skips it.
 */
public class OtherTrackUserMarker extends UserMarker {
    private final int mFakeColor; // distinct color of the track

    public OtherTrackUserMarker(MapView mapView, int fakeColor) {
        super(mapView);
        mFakeColor = fakeColor;
    }

    public int getFakeColor() {
        return mFakeColor;
    }
}
