// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

/** A line object with its stroke. */
public final class PolylineMapObject extends MapObject {
    private final Polyline mGeometry;
    private int mStrokeColor;
    private float mStrokeWidth = 5f;
    private float mDashLength;
    private float mDashOffset;

    PolylineMapObject(Polyline geometry) {
        mGeometry = geometry;
    }

    public Polyline getGeometry() {
        return mGeometry;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    public void setDashLength(float dashLength) {
        mDashLength = dashLength;
    }

    public void setDashOffset(float dashOffset) {
        mDashOffset = dashOffset;
    }
}
