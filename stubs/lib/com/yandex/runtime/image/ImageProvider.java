// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

/** An icon image for a placemark. */
public class ImageProvider {
    private final Bitmap mBitmap;

    private ImageProvider(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap);
    }

}
