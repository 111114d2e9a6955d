/*
 * Contract for an orientation feed: activate registers a Vector3 listener, and deactivate is its
 * counterpart.
 */
package ru.pelraro.maps.data

public interface OrientationSource {
    public fun activate(listener: (vector: Vector3) -> Unit)
    public fun deactivate()
}
