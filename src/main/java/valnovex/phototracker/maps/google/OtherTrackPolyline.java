package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Polyline;

/**
 * Other tracks' lines on a Google map.
 */
public class OtherTrackPolyline {

    /**
     * Back to the normal width of another track's line.
     */
    public static void unHighLight(Polyline polyline) {
        polyline.setWidth(5);
    }
}
