/*
 * Adapts a callback taking a ru.pelraro.maps.data location and screen position into a Function2 on
 * the matching ru.brisarex.geo types. On each call both values are converted, the location first
 * and then the screen position, and the listener gets them in that order.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.MapLocation
import ru.pelraro.maps.data.ScreenLocation
import ru.pelraro.maps.sdk.internal.toMailMapLocation
import ru.pelraro.maps.sdk.internal.toMailScreenLocation

internal class MapLocationScreenCallbackAdapter(
        private val listener: (MapLocation, ScreenLocation) -> Unit
) : Function2<ru.brisarex.geo.data.MapLocation, ru.brisarex.geo.data.ScreenLocation, Unit> {

    @Suppress("unused")
    fun onLocationScreenCallback(
            location: ru.brisarex.geo.data.MapLocation,
            screenLocation: ru.brisarex.geo.data.ScreenLocation
    ) {
        listener(location.toMailMapLocation(), screenLocation.toMailScreenLocation())
    }

    override fun invoke(
            location: ru.brisarex.geo.data.MapLocation,
            screenLocation: ru.brisarex.geo.data.ScreenLocation
    ) {
        // Routing through onLocationScreenCallback keeps the conversion in one method.
        onLocationScreenCallback(location, screenLocation)
    }
}
