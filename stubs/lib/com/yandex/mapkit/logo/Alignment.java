// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.logo;

/** Where the map logo sits. */
public final class Alignment {
    private final HorizontalAlignment mHorizontal;
    private final VerticalAlignment mVertical;

    public Alignment(HorizontalAlignment horizontal, VerticalAlignment vertical) {
        mHorizontal = horizontal;
        mVertical = vertical;
    }
}
