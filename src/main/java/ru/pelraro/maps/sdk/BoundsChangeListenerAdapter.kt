/*
 * Adapts a caller's bounds-change callback, typed on ru.pelraro.maps.data, into a Function3 that
 * takes ru.brisarex.geo.data values. Each call converts the location and bounds with the imported
 * converters and passes zoom through unchanged.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.MapBounds
import ru.pelraro.maps.data.MapLocation
import ru.pelraro.maps.sdk.internal.toMailMapBounds
import ru.pelraro.maps.sdk.internal.toMailMapLocation

internal class BoundsChangeListenerAdapter(
        private val listener: (MapLocation, Double, MapBounds) -> Unit
) : Function3<ru.brisarex.geo.data.MapLocation, Double, ru.brisarex.geo.data.MapBounds, Unit> {

    @Suppress("unused")
    fun onBoundsChanged(
            location: ru.brisarex.geo.data.MapLocation,
            zoom: Double,
            mapBounds: ru.brisarex.geo.data.MapBounds
    ) {
        listener(location.toMailMapLocation(), zoom, mapBounds.toMailMapBounds())
    }

    override fun invoke(
            location: ru.brisarex.geo.data.MapLocation,
            zoom: Double,
            mapBounds: ru.brisarex.geo.data.MapBounds
    ) {
        // invoke and onBoundsChanged share one conversion path, so a change to the mapping only
        // needs making in onBoundsChanged.
        onBoundsChanged(location, zoom, mapBounds)
    }
}
