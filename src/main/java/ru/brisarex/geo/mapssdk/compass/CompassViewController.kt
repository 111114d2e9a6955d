/*
 * Drives the compass widget from three sources: map events, my-location button clicks and
 * magnetometer readings. A ModeSwitcher holds the current compass mode, and each mode change
 * returns a state. That state is applied to the view, the map and the magnetometer bus, with
 * onSensorsEvent as the listener. Map and sensor events go to the handler chosen for the current
 * mode. initialize attaches the listeners and applies the default mode; release detaches them and
 * drops the delegates.
 */
package ru.brisarex.geo.mapssdk.compass

import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.handlers.map.CompassMapHandlerSelector
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.CompassSensorHandlerSelector
import ru.brisarex.geo.mapssdk.compass.mode.CompassMode
import ru.brisarex.geo.mapssdk.compass.mode.ModeSwitcher
import ru.brisarex.geo.mapssdk.compass.mode.state.CompassControlsState
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEvent
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEventBus
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.Move
import ru.brisarex.geo.mapssdk.map.event.OnMapClicked
import ru.brisarex.geo.mapssdk.map.event.OnMapLongClicked

internal class CompassViewController(
    private val myLocationBtnEventBus: MyLocationBtnEventBus,
    private val modeSwitcher: ModeSwitcher,
    private val compassMapHandlerSelector: CompassMapHandlerSelector,
    private val magnetometerEventBus: EventBus<Vector3>,
    private val sensorHandlerSelector: CompassSensorHandlerSelector
) : CompassController {

    companion object {
        internal val DEFAULT_MODE: CompassMode = CompassMode.LiveArrow
    }

    /**
     * Both delegates are null before initialize and after release; applyState and the handlers
     * receive them as they are at that moment.
     */
    private var mapViewDelegate: MapViewDelegate? = null
    private var viewDelegate: CompassViewDelegate? = null

    override fun initialize(view: CompassViewDelegate, mapViewDelegate: MapViewDelegate) {
        viewDelegate = view
        this.mapViewDelegate = mapViewDelegate
        // Bound references to this instance's methods; release unsubscribes the same methods.
        mapViewDelegate.subscribe(::onMapEvent)
        myLocationBtnEventBus.subscribe(::onCurrentLocationBtnClick)
        // The starting state is whatever resetToDefaultMode yields, applied at once so the view is
        // set before any event arrives.
        modeSwitcher.resetToDefaultMode().applyState(
            viewDelegate,
            mapViewDelegate,
            magnetometerEventBus,
            sensorListener = ::onSensorsEvent
        )
    }

    override fun release() {
        this.mapViewDelegate?.unsubscribe(::onMapEvent)
        myLocationBtnEventBus.unsubscribe(::onCurrentLocationBtnClick)
        viewDelegate = null
        this.mapViewDelegate = null
    }

    override fun setMode(mode: MapMode) {
        // As a when expression this must cover every MapMode, so adding a map mode needs a branch
        // here.
        val modeState = when (mode) {
            MapMode.Initial -> modeSwitcher.resetToDefaultMode()
            MapMode.Free -> modeSwitcher.switchToParticularMode(CompassMode.Paired)
            MapMode.FollowLocation -> modeSwitcher.switchToParticularMode(CompassMode.LiveBackground)
            MapMode.FollowBearingAndLocation -> modeSwitcher.switchToParticularMode(CompassMode.LiveArrow)
        }
        modeState.applyState(
            viewDelegate,
            mapViewDelegate,
            magnetometerEventBus,
            sensorListener = ::onSensorsEvent
        )
    }

    internal fun onCurrentLocationBtnClick(event: MyLocationBtnEvent) {
        // Cycling to the next mode happens only while the map allows zoom and rotation. With no
        // map delegate the check is false, and other button events are ignored.
        if (mapViewDelegate?.isZoomRotateEnabled == true && event == MyLocationBtnEvent.ButtonClicked) {
            modeSwitcher.switchToNextMode().applyState(
                viewDelegate,
                mapViewDelegate,
                magnetometerEventBus,
                sensorListener = ::onSensorsEvent
            )
        }
    }

    internal fun onMapEvent(event: MapViewEvent) {
        // A user gesture on the map switches the compass back to paired mode.
        when {
            (event is Move || event is OnMapClicked || event is OnMapLongClicked) && event.userInitiated -> {
                // A map already in Paired mode is left alone, so repeated gestures do not reapply
                // its state.
                when (modeSwitcher.currentMode) {
                    CompassMode.Paired -> {}
                    else -> modeSwitcher.resetToPairedMode().applyState(
                        viewDelegate,
                        mapViewDelegate,
                        magnetometerEventBus,
                        sensorListener = ::onSensorsEvent
                    )
                }
            }
        }
        // Runs after any reset, so a gesture that ends a live mode goes to the handler of the new
        // mode. Every event reaches a handler, whether or not the user started it.
        compassMapHandlerSelector.selectHandler(modeSwitcher.currentMode).handleEvent(
            event,
            viewDelegate,
            mapViewDelegate
        )
    }

    internal fun onSensorsEvent(event: Vector3) {
        // Empty readings are dropped. The handler is looked up for each reading, so a mode change
        // takes effect from the next sample.
        if (event != Vector3.EMPTY) {
            sensorHandlerSelector.selectHandler(modeSwitcher.currentMode)
                .handleEvent(event, viewDelegate, mapViewDelegate)
        }
    }
}
