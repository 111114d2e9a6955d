// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

/** A point object with an icon (an image or a view). */
public final class PlacemarkMapObject extends MapObject {
    private Point mGeometry;
    private ImageProvider mImage;
    private ViewProvider mView;
    private IconStyle mIconStyle = new IconStyle();

    PlacemarkMapObject(Point geometry, ImageProvider image, ViewProvider view) {
        mGeometry = geometry;
        mImage = image;
        mView = view;
    }

    public Point getGeometry() {
        return mGeometry;
    }

    public void setGeometry(Point geometry) {
        mGeometry = geometry;
    }

    public void setIconStyle(IconStyle iconStyle) {
        mIconStyle = iconStyle;
    }
}
