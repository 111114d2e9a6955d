/*
 * Adapts a callback on ru.pelraro.maps.data.MapLocation into a Function1 on the brisarex location
 * type, converting each location with toMailMapLocation before it is passed on.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.MapLocation
import ru.pelraro.maps.sdk.internal.toMailMapLocation

internal class MapLocationListenerAdapter(
        private val listener: (MapLocation) -> Unit
) : Function1<ru.brisarex.geo.data.MapLocation, Unit> {

    @Suppress("unused")
    fun onLocation(location: ru.brisarex.geo.data.MapLocation) {
        listener(location.toMailMapLocation())
    }

    override fun invoke(location: ru.brisarex.geo.data.MapLocation) {
        onLocation(location)
    }
}
