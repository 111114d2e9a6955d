// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.geometry;

/** A box given by its south-west and north-east corners. */
public final class BoundingBox {
    private final Point mSouthWest;
    private final Point mNorthEast;

    public BoundingBox(Point southWest, Point northEast) {
        mSouthWest = southWest;
        mNorthEast = northEast;
    }

    public Point getSouthWest() {
        return mSouthWest;
    }

    public Point getNorthEast() {
        return mNorthEast;
    }
}
