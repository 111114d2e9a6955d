// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

/** The corners of the area the map view shows. */
public final class VisibleRegion {
    private final Point mBottomLeft;
    private final Point mTopRight;

    VisibleRegion(Point bottomLeft, Point topRight) {
        mBottomLeft = bottomLeft;
        mTopRight = topRight;
    }

    public Point getBottomLeft() {
        return mBottomLeft;
    }

    public Point getTopRight() {
        return mTopRight;
    }
}
