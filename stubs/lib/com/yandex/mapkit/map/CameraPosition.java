// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

/** Camera target, zoom, azimuth and tilt. */
public final class CameraPosition {
    private final Point mTarget;
    private final float mZoom;
    private final float mAzimuth;
    private final float mTilt;

    public CameraPosition(Point target, float zoom, float azimuth, float tilt) {
        mTarget = target;
        mZoom = zoom;
        mAzimuth = azimuth;
        mTilt = tilt;
    }

    public Point getTarget() {
        return mTarget;
    }

    public float getZoom() {
        return mZoom;
    }
}
