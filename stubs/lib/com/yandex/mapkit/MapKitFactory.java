// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit;

import android.content.Context;

/** Entry point: API key, initialisation and the MapKit instance. */
public final class MapKitFactory {
    private static String sApiKey;
    private static MapKit sInstance;

    private MapKitFactory() {
    }

    public static void setApiKey(String apiKey) {
        sApiKey = apiKey;
    }

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new MapKit();
        }
    }

    public static MapKit getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("MapKitFactory.initialize was not called");
        }
        return sInstance;
    }
}
