/*
 * Narrows the shared handler contract to Vector3 readings such as gravity and magnetometer events;
 * sealed, so its subclasses must sit in this package and module.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.sensor

import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.handlers.CompassEventHandler
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

internal sealed class SensorHandler : CompassEventHandler<Vector3> {

    abstract override fun handleEvent(
        event: Vector3,
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
    )
}
