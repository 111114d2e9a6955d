/*
 * Adapts a ru.pelraro.maps.data callback that takes a screen position then a map location into a
 * Function2 over the ru.brisarex.geo types. On each call both values are converted, and invoke
 * delegates to onScreenLocation.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.MapLocation
import ru.pelraro.maps.data.ScreenLocation
import ru.pelraro.maps.sdk.internal.toMailMapLocation
import ru.pelraro.maps.sdk.internal.toMailScreenLocation

internal class ScreenLocationListenerAdapter(
        private val listener: (ScreenLocation, MapLocation) -> Unit
) : Function2<ru.brisarex.geo.data.ScreenLocation, ru.brisarex.geo.data.MapLocation, Unit> {

    @Suppress("unused")
    fun onScreenLocation(
            screenLocation: ru.brisarex.geo.data.ScreenLocation,
            mapLocation: ru.brisarex.geo.data.MapLocation
    ) {
        // Here the screen position comes first, the reverse of MapLocationScreenListenerAdapter,
        // so the two adapters cannot be swapped.
        listener(screenLocation.toMailScreenLocation(), mapLocation.toMailMapLocation())
    }

    override fun invoke(
            screenLocation: ru.brisarex.geo.data.ScreenLocation,
            mapLocation: ru.brisarex.geo.data.MapLocation
    ) {
        onScreenLocation(screenLocation, mapLocation)
    }

}
