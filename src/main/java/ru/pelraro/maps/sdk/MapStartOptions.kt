/*
 * Holds the start camera position, zoom, style, compass mode and logo settings; each has a
 * default, and MapGlobalConfig.setMapStartOptions applies them.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.CompassLocationMode
import ru.pelraro.maps.data.LatLon
import ru.pelraro.maps.data.MapStyle

data class MapStartOptions(
    val center: LatLon = LatLon(55.7505, 37.6165),
    val zoomLevel: Float = 15f,
    val style: MapStyle = MapStyle.Main,
    val compassLocationMode: CompassLocationMode = CompassLocationMode.FreeArrow,
    val logoConfig: LogoConfig = LogoConfig(),
)
