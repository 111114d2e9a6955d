/*
 * Holds the settings a map starts with: camera center, zoom level, style, compass mode and logo
 * placement.
 */
package ru.brisarex.geo.mapssdk

import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapStyle

/**
 * Every field has a default, so MapStartOptions() is already a complete set.
 */
data class MapStartOptions(
    val center: LatLon = LatLon(55.7505, 37.6165),
    val zoomLevel: Float = 15f,
    val style: MapStyle = MapStyle.Main,
    val compassLocationMode: CompassLocationMode = CompassLocationMode.FreeArrow,
    val logoConfig: LogoConfig = LogoConfig()
)
