/*
 * Event carrying a coordinate lookup: lat, lon and the screen point, with userInitiated true by
 * default.
 */
package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.ScreenLocation

class GetCoordinates(
    override val userInitiated: Boolean = true,
    val lat: Double,
    val lon: Double,
    val screenLocation: ScreenLocation,
) : MapViewEvent()
