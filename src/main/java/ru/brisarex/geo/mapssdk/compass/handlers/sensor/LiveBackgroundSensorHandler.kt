/*
 * In live-background mode sensor readings are ignored; the background follows map rotation in
 * LiveBackgroundMapHandler instead.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.sensor

import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

internal object LiveBackgroundSensorHandler : SensorHandler() {

    override fun handleEvent(
        event: Vector3,
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
    ) {
        // Do nothing
    }
}
