/*
 * Adapts a marker callback into a Function2 over a String id and a brisarex location. The id is
 * passed through untouched, and only the location is converted with toMailMapLocation.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.MapLocation
import ru.pelraro.maps.sdk.internal.toMailMapLocation

internal class MarkerLocationListenerAdapter(
        private val listener: (id: String, MapLocation) -> Unit
) : Function2<String, ru.brisarex.geo.data.MapLocation, Unit> {

    @Suppress("unused")
    fun onMarkerLocation(
            id: String,
            location: ru.brisarex.geo.data.MapLocation
    ) {
        listener(id, location.toMailMapLocation())
    }

    override fun invoke(
            id: String,
            location: ru.brisarex.geo.data.MapLocation
    ) {
        onMarkerLocation(id, location)
    }
}
