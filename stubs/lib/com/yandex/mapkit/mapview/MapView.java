// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

/** The view that shows a map. */
public class MapView extends FrameLayout {
    private final Map mMap = new Map(this);
    private final MapWindow mMapWindow = new MapWindow(mMap);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map getMap() {
        return mMap;
    }

    public MapWindow getMapWindow() {
        return mMapWindow;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
