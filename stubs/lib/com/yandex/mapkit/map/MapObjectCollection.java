// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A group of map objects, kept in memory in the order they were added. */
public final class MapObjectCollection extends MapObject {
    private final List<MapObject> mChildren = new ArrayList<>();

    MapObjectCollection() {
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        return add(new PlacemarkMapObject(point, image, null));
    }

    public PlacemarkMapObject addPlacemark(Point point, ViewProvider view) {
        return add(new PlacemarkMapObject(point, null, view));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection());
    }

    public void remove(MapObject mapObject) {
        mChildren.remove(mapObject);
    }

    public void clear() {
        mChildren.clear();
    }

    /** The objects now in this collection (read-only). */
    public List<MapObject> getChildren() {
        return Collections.unmodifiableList(mChildren);
    }

    private <T extends MapObject> T add(T mapObject) {
        mChildren.add(mapObject);
        return mapObject;
    }
}
