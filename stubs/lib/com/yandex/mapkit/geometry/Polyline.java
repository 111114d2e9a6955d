// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

/** A line through geographic points. */
public final class Polyline {
    private final List<Point> mPoints;

    public Polyline() {
        this(new ArrayList<>());
    }

    public Polyline(List<Point> points) {
        mPoints = points;
    }

    public List<Point> getPoints() {
        return mPoints;
    }
}
