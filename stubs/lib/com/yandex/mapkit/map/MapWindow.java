// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.map;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

/** The window of a MapView: turns map points into view pixels. */
public final class MapWindow {
    private final Map mMap;

    public MapWindow(Map map) {
        mMap = map;
    }

    public ScreenPoint worldToScreen(Point point) {
        return mMap.worldToScreen(point);
    }
}
