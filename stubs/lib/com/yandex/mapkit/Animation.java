// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit;

/** A camera move animation (the stand-in moves at once). */
public final class Animation {
    public enum Type { SMOOTH }

    private final Type mType;
    private final float mDuration;

    public Animation(Type type, float duration) {
        mType = type;
        mDuration = duration;
    }
}
