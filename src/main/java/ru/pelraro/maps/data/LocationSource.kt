/*
 * Location provider: an error listener, activation with or without a location listener, and
 * deactivation.
 */
package ru.pelraro.maps.data

interface LocationSource {
    fun setMapErrorListener(onMapError: (MapError) -> Unit)
    fun activate()
    fun activate(listener: (MapLocation) -> Unit)
    fun deactivate()
}
