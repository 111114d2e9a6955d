/*
 * A user marker that shows or hides itself by zoom level, using the numeric id stored as its
 * related object. Zooming out keeps only ids that are multiples of 2, 5, 10, 20, 50, 100, 200 and
 * 500.
 */
package valnovex.phototracker.maps.openstreet;

import org.osmdroid.views.MapView;

public class DistanceMarker extends UserMarker {

    public DistanceMarker(MapView mapView) {
        super(mapView);
    }



    /**
     * Bands start at each x.6 zoom. For example, zoom 9.8 falls in the 9.6 to 10.6 band, which
     * tests id % 10, so id 30 is visible and id 35 is hidden. At zoom below 4.6 no branch matches,
     * so the result stays false.
     */
    public static boolean isDistanceMarkerVisible(long id, double zoomLevelComplex) {
        boolean result = false;
        // we always want 2, 5, 10, 20, 50, 100, 200, 500...
        if (zoomLevelComplex >= 12.6) {
            result = true;
        }
        else if ((zoomLevelComplex >= 11.6) && (zoomLevelComplex < 12.6)) {
            result = id % 2 == 0;
        }
        else if ( (zoomLevelComplex >= 10.6) && (zoomLevelComplex < 11.6) ) {
            result = id % 5 == 0;
        }
        else if ( (zoomLevelComplex >= 9.6) && (zoomLevelComplex < 10.6) ) {
            result = id % 10 == 0;
        }
        else if ( (zoomLevelComplex >= 8.6) && (zoomLevelComplex < 9.6) ) {
            result = id % 20 == 0;
        }
        else if ( (zoomLevelComplex >= 7.6) && (zoomLevelComplex < 8.6) ) {
            result = id % 50 == 0;
        }
        else if ( (zoomLevelComplex >= 6.6) && (zoomLevelComplex < 7.6) ) {
            result = id % 100 == 0;
        }
        else if ( (zoomLevelComplex >= 5.6) && (zoomLevelComplex < 6.6) ) {
            result = id % 200 == 0;
        }
        else if ( (zoomLevelComplex >= 4.6) && (zoomLevelComplex < 5.6) ) {
            result = id % 500 == 0;
        }

        return result;
    }


    public void updateVisible(double zoomLevelComplex) {
        // The related object is unboxed as a Long, so it must have been set to a non-null Long
        // before this call.
        boolean visible = isDistanceMarkerVisible((Long)getRelatedObject(), zoomLevelComplex);
        setVisible(visible);
    }


}
