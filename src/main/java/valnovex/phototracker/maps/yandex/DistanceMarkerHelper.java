package valnovex.phototracker.maps.yandex;

import com.yandex.mapkit.map.PlacemarkMapObject;

import valnovex.phototracker.maps.openstreet.DistanceMarker;

/**
 * Distance markers on a Yandex map: the placemark's user data is its whole distance (Long), shown
 * or hidden for the zoom by the same rule as on the other engines.
 */
public class DistanceMarkerHelper {

    public static void updateDistanceMarkerVisibility(PlacemarkMapObject distanceMarker, float zoom) {
        distanceMarker.setVisible(DistanceMarker.isDistanceMarkerVisible((Long) distanceMarker.getUserData(), zoom));
    }
}
