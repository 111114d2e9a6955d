/*
 * Puts the compass into rotating background mode: a blue view with the arrow reset to 0, while
 * background rotation and any magnetometer subscription are left untouched.
 */
package ru.brisarex.geo.mapssdk.compass.mode.state

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.CompassViewState
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

class LiveBackgroundState : CompassControlsState {

    override fun applyState(
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
        magnetometerEventBus: EventBus<Vector3>?,
        locationsEventListener: ((MapLocation) -> Unit)?,
        sensorListener: ((Vector3) -> Unit)?,
    ) {
        viewDelegate?.run {
            setState(CompassViewState.Blue)
            rotateArrow(0f)
        }
        // This is the only state that turns bearing following on, and it never calls setBearing,
        // so map rotation is left to following.
        mapViewDelegate?.followBearing(true)
    }
}
