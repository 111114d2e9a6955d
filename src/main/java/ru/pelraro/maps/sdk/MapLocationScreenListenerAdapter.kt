/*
 * Adapts a ru.pelraro.maps.data callback that takes a location then a screen position into a
 * Function2 over the ru.brisarex.geo types. On each call both arguments are converted, and invoke
 * delegates to onLocationScreen.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.MapLocation
import ru.pelraro.maps.data.ScreenLocation
import ru.pelraro.maps.sdk.internal.toMailMapLocation
import ru.pelraro.maps.sdk.internal.toMailScreenLocation

internal class MapLocationScreenListenerAdapter(
        private val listener: (MapLocation, ScreenLocation) -> Unit
) : Function2<ru.brisarex.geo.data.MapLocation, ru.brisarex.geo.data.ScreenLocation, Unit> {

    @Suppress("unused")
    fun onLocationScreen(
            location: ru.brisarex.geo.data.MapLocation,
            screenLocation: ru.brisarex.geo.data.ScreenLocation
    ) {
        listener(location.toMailMapLocation(), screenLocation.toMailScreenLocation())
    }

    override fun invoke(
            location: ru.brisarex.geo.data.MapLocation,
            screenLocation: ru.brisarex.geo.data.ScreenLocation
    ) {
        onLocationScreen(location, screenLocation)
    }
}
