/*
 * Holds the API key and several deprecated start settings for a map view. Every field has a
 * default, so DEFAULT is simply a config built with no arguments.
 */
package ru.pelraro.maps.sdk.models

import ru.pelraro.maps.data.CompassLocationMode
import ru.pelraro.maps.data.MapLocation
import ru.pelraro.maps.data.MapStyle

data class MapViewConfig(
    val apiKey: String = "",
    @Deprecated(message = "Use MapStartOptions to set map start options") val center: MapLocation = MapLocation(55.7505, 37.6165),
    @Deprecated(message = "Use MapStartOptions to set map start options") val zoomLevel: Float = 15f,
    @Deprecated(message = "Use MapStartOptions to set map start options") val style: MapStyle = MapStyle.Main,
    @Deprecated(message = "Use MapStartOptions to set map start options") val compassLocationMode: CompassLocationMode = CompassLocationMode.FreeArrow
) {
    companion object {
        /**
         * A single shared instance built once from all defaults; as a data class, callers can
         * derive variants from it with copy.
         */
        val DEFAULT: MapViewConfig = MapViewConfig()
    }
}
