/*
 * Bundles the polyline drawn for a track with its distance-unit markers, so that a caller can
 * later restyle or update them together. The marker list is null when distance markers are turned
 * off.
 */
package valnovex.phototracker.maps.yandex;

import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;

import java.util.List;

public class MapYandexTrackDescriptor {
    private PolylineMapObject mPolylineMapObject;
    private List<PlacemarkMapObject> mDistanceMarkers;

    public MapYandexTrackDescriptor(PolylineMapObject polylineMapObject, List<PlacemarkMapObject> distanceMarkers) {
        mPolylineMapObject = polylineMapObject;
        mDistanceMarkers = distanceMarkers;
    }

    public List<PlacemarkMapObject> getDistanceMarkers() {
        return mDistanceMarkers;
    }

    public PolylineMapObject getPolylineMapObject() {
        return mPolylineMapObject;
    }
}
