package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

/**
 * Marker of a POI. It keeps the POI's colour, so a search can tell a redrawn marker from an
 * unchanged one.
 */
public class POIMarker extends UserMarker {
    private final int mFakeColor;

    public POIMarker(MapView mapView, int fakeColor) {
        super(mapView);
        mFakeColor = fakeColor;
    }

    public int getFakeColor() {
        return mFakeColor;
    }
}
