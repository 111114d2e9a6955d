/*
 * In live-arrow mode map events leave the compass untouched, since the arrow is driven by sensors
 * in LiveArrowSensorHandler; every event, rotations included, is ignored.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent

internal object LiveArrowMapHandler : CompassMapHandler() {

    override fun handleEvent(
        event: MapViewEvent,
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
    ) {
        // Do nothing
    }
}
