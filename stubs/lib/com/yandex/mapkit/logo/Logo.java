// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.logo;

/** The map logo. */
public final class Logo {
    private Alignment mAlignment;

    public void setAlignment(Alignment alignment) {
        mAlignment = alignment;
    }
}
