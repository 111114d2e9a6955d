// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

/** Something placed on the map: carries user data, a z-index, a visibility and tap listeners. */
public abstract class MapObject {
    private Object mUserData;
    private float mZIndex;
    private boolean mVisible = true;
    private final List<MapObjectTapListener> mTapListeners = new ArrayList<>();

    public void setUserData(Object userData) {
        mUserData = userData;
    }

    public Object getUserData() {
        return mUserData;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void addTapListener(MapObjectTapListener tapListener) {
        mTapListeners.add(tapListener);
    }
}
