/*
 * Contract for zoom buttons: bind to a map, handle presses, release.
 */
package ru.brisarex.geo.mapssdk.zoom

import ru.brisarex.geo.mapssdk.map.MapViewDelegate

interface ZoomController {

    fun initialize(view: ZoomViewDelegate, mapViewDelegate: MapViewDelegate)
    fun release()

    fun onMinusButton()
    fun onPlusButton()
}
