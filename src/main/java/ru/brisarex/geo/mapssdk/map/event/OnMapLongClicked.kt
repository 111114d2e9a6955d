/*
 * Long-press event with coordinates and screen point, user-initiated unless set otherwise.
 */
package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.ScreenLocation

class OnMapLongClicked(
    override val userInitiated: Boolean = true,
    val lat: Double,
    val lon: Double,
    val screenLocation: ScreenLocation,
) : MapViewEvent()
