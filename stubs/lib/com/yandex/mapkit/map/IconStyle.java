// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.map;

import android.graphics.PointF;

/** How a placemark icon is placed: its anchor, as fractions of the icon size. */
public final class IconStyle {
    private PointF mAnchor;

    public IconStyle setAnchor(PointF anchor) {
        mAnchor = anchor;
        return this;
    }
}
