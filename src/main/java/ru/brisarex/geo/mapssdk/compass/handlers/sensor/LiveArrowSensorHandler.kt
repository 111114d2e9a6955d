/*
 * Drives the compass arrow from device sensors: the latest magnetometer and gravity readings are
 * cached across calls and, once both exist, the arrow is rotated to the angle computed from them.
 * The cache lives in this singleton, so every caller shares it.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.sensor

import ru.brisarex.geo.data.GravityEvent
import ru.brisarex.geo.data.MagnetometerEvent
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.utils.getDeviceRotationFromSensors

internal object LiveArrowSensorHandler : SensorHandler() {

    /**
     * EMPTY means no reading yet; an incoming EMPTY event never overwrites a cached reading.
     */
    private var gravityEvent: GravityEvent = GravityEvent.EMPTY
    private var magnetometerEvent: MagnetometerEvent = MagnetometerEvent.EMPTY

    override fun handleEvent(
        event: Vector3,
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
    ) {
        if (event is MagnetometerEvent && event != MagnetometerEvent.EMPTY) {
            magnetometerEvent = event
        } else if (event is GravityEvent && event != GravityEvent.EMPTY) {
            gravityEvent = event
        }
        // Nothing is drawn until both sensors have reported once; after that, each event of either
        // type recomputes with the other's cached value.
        if (magnetometerEvent != MagnetometerEvent.EMPTY && gravityEvent != GravityEvent.EMPTY) {
            val rotationFromSensors =
                getDeviceRotationFromSensors(magnetometerEvent, gravityEvent)
            // NaN results are dropped, leaving the arrow at its last angle.
            if (!rotationFromSensors.isNaN()) {
                viewDelegate?.rotateArrow(rotationFromSensors)
            }
        }
    }
}
