// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.runtime.ui_view;

import android.view.View;

/** A view shown as a placemark icon. */
public class ViewProvider {
    private final View mView;

    public ViewProvider(View view) {
        mView = view;
    }

}
