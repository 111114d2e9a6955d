/*
 * Starts and stops location updates, with an optional callback and error listener.
 */
package ru.brisarex.geo.data

interface LocationSource {
    fun setMapErrorListener(onMapError: (MapError) -> Unit)
    fun activate(listener: (MapLocation) -> Unit)
    fun activate()
    fun deactivate()
}
