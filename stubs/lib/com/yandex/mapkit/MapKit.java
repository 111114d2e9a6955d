// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit;

/** The MapKit instance; started and stopped with the screen that shows a map. */
public final class MapKit {
    private boolean mStarted;

    MapKit() {
    }

    public void onStart() {
        mStarted = true;
    }

    public void onStop() {
        mStarted = false;
    }
}
