/*
 * Lets a ru.pelraro.maps.data.LocationSource serve where a ru.brisarex.geo.data.LocationSource is
 * expected, forwarding each call to the wrapped source.
 */
package ru.pelraro.maps.sdk

import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation

internal class LocationSourceAdapter(
        private val externalLocationSource: ru.pelraro.maps.data.LocationSource
) : ru.brisarex.geo.data.LocationSource {

    override fun activate() {
        externalLocationSource.activate()
    }

    override fun activate(listener: (MapLocation) -> Unit) {
        // Before it reaches the external source, the brisarex-typed listener is wrapped in
        // MapLocationCallback.
        externalLocationSource.activate(MapLocationCallback(listener))
    }

    override fun deactivate() {
        externalLocationSource.deactivate()
    }

    override fun setMapErrorListener(onMapError: (MapError) -> Unit) {
        // The error listener is wrapped the same way, in MapErrorCallback.
        externalLocationSource.setMapErrorListener(MapErrorCallback(onMapError))
    }
}
