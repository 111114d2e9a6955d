/*
 * Lifecycle for binding a compass view to a map and setting its mode from the map mode.
 */
package ru.brisarex.geo.mapssdk.compass

import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

interface CompassController {
    fun initialize(view: CompassViewDelegate, mapViewDelegate: MapViewDelegate)
    fun release()
    fun setMode(mode: MapMode)
}
