/*
 * Puts the compass into paired mode: a black view with the arrow turned to match the background,
 * and a map that no longer follows bearing.
 */
package ru.brisarex.geo.mapssdk.compass.mode.state

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.CompassViewState
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

class PairedState : CompassControlsState {

    override fun applyState(
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
        magnetometerEventBus: EventBus<Vector3>?,
        locationsEventListener: ((MapLocation) -> Unit)?,
        sensorListener: ((Vector3) -> Unit)?,
    ) {
        viewDelegate?.run {
            setState(CompassViewState.Black)
            rotateArrowToBackground()
        }
        mapViewDelegate?.followBearing(false)
        // Removes the listener that LiveArrowState adds when the caller passes the same instance;
        // nothing happens if either the listener or the bus is null.
        sensorListener?.let { magnetometerEventBus?.unsubscribe(it) }
    }
}
