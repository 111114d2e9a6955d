/*
 * Camera move event with center, zoom and bounds, open so that MoveStart and MoveEnd can extend
 * it.
 */
package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.MapBounds

open class Move(
    override val userInitiated: Boolean,
    val lat: Double,
    val lon: Double,
    val zoom: Double,
    val mapBounds: MapBounds,
) : MapViewEvent()
