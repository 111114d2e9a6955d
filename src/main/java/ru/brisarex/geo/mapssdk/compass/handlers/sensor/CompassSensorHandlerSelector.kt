/*
 * Maps each compass mode to the sensor handler injected for it, so callers route sensor readings
 * through one lookup per mode.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.sensor

import ru.brisarex.geo.mapssdk.compass.mode.CompassMode

internal class CompassSensorHandlerSelector(
    private val liveArrowHandler: LiveArrowSensorHandler,
    private val liveBackgroundHandler: LiveBackgroundSensorHandler,
    private val pairedHandler: PairedSensorHandler,
) {

    fun selectHandler(mode: CompassMode): SensorHandler {
        // No else branch, so this when stays exhaustive over CompassMode and a new mode fails to
        // compile here until it gets a handler.
        return when (mode) {
            CompassMode.LiveArrow -> liveArrowHandler
            CompassMode.LiveBackground -> liveBackgroundHandler
            CompassMode.Paired -> pairedHandler
        }
    }
}
