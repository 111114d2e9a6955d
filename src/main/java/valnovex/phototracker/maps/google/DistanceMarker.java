package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Marker;

/**
 * Distance markers on a Google map: the marker's tag is its whole distance (Long), shown or
 * hidden for the zoom by the same rule as on the other engines.
 */
public class DistanceMarker {

    public static void updateVisible(Marker marker, double zoom) {
        marker.setVisible(valnovex.phototracker.maps.openstreet.DistanceMarker.isDistanceMarkerVisible((Long) marker.getTag(), zoom));
    }
}
