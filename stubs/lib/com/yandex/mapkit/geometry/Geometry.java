// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.geometry;

/** A geometry the camera can be fitted to. */
public final class Geometry {
    private final BoundingBox mBoundingBox;

    private Geometry(BoundingBox boundingBox) {
        mBoundingBox = boundingBox;
    }

    public static Geometry fromBoundingBox(BoundingBox boundingBox) {
        return new Geometry(boundingBox);
    }

    public BoundingBox getBoundingBox() {
        return mBoundingBox;
    }
}
