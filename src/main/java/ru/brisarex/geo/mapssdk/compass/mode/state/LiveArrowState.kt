/*
 * Puts the compass into live arrow mode: a black view with arrow and background both reset to 0,
 * and a map that stops following bearing and is set to bearing 0 without animation.
 */
package ru.brisarex.geo.mapssdk.compass.mode.state

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.CompassViewState
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

class LiveArrowState : CompassControlsState {

    override fun applyState(
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
        magnetometerEventBus: EventBus<Vector3>?,
        locationsEventListener: ((MapLocation) -> Unit)?,
        sensorListener: ((Vector3) -> Unit)?,
    ) {
        viewDelegate?.run {
            setState(CompassViewState.Black)
            rotateArrow(0f)
            rotateBackground(0f)
        }
        mapViewDelegate?.run {
            followBearing(false)
            setBearing(0f, false)
        }
        // Subscribes only when both the listener and the bus are non-null; PairedState is the
        // state that unsubscribes it, and LiveBackgroundState leaves it as it is.
        sensorListener?.let { magnetometerEventBus?.subscribe(it) }
    }
}
