package ru.brisarex.geo.mapssdk.error

import ru.brisarex.geo.data.MapError

/**
 * Holds at most one outer listener; errors reported while none is set reach no one.
 */
interface ErrorDispatcher {
    /**
     * Set an external error listener to get callbacks in case of map error
     * NOTE: It overrides previous listener
     *
     * @param listener A callback implementation
     */
    fun setOuterErrorListener(listener: (MapError) -> Unit)

    /**
     * Report a map error to the external listener, if one is set.
     *
     * @param error MapError instance
     */
    fun reportError(error: MapError)
}
