/*
 * Map tap event with coordinates and screen point; userInitiated has no default.
 */
package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.ScreenLocation

class OnMapClicked(
    override val userInitiated: Boolean,
    val lat: Double,
    val lon: Double,
    val screenLocation: ScreenLocation,
) : MapViewEvent()
