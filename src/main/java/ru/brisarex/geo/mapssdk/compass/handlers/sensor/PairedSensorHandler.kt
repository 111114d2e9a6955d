/*
 * In paired mode sensor readings are ignored; arrow and background move only on map events handled
 * by PairedMapHandler.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.sensor

import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

internal object PairedSensorHandler : SensorHandler() {

    override fun handleEvent(
        event: Vector3,
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
    ) {
        // Do nothing
    }
}
