/*
 * Adapts a callback on ru.pelraro.maps.data coordinates into a Function2 on the ru.brisarex.geo
 * LatLon and ScreenLocation types. Both arguments are converted on each call, and invoke routes
 * through onLatLonScreen.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.LatLon
import ru.pelraro.maps.data.ScreenLocation
import ru.pelraro.maps.sdk.internal.toMailLatLon
import ru.pelraro.maps.sdk.internal.toMailScreenLocation

internal class LatLonScreenListenerAdapter(
        private val listener: (LatLon, ScreenLocation) -> Unit
) : Function2<ru.brisarex.geo.data.LatLon, ru.brisarex.geo.data.ScreenLocation, Unit> {

    @Suppress("unused")
    fun onLatLonScreen(
            mapLatLon: ru.brisarex.geo.data.LatLon,
            screenLocation: ru.brisarex.geo.data.ScreenLocation
    ) {
        // The argument order stays the same: the coordinate goes first and the screen position
        // second.
        listener(mapLatLon.toMailLatLon(), screenLocation.toMailScreenLocation())
    }

    override fun invoke(
            mapLatLon: ru.brisarex.geo.data.LatLon,
            screenLocation: ru.brisarex.geo.data.ScreenLocation
    ) {
        onLatLonScreen(mapLatLon, screenLocation)
    }

}
