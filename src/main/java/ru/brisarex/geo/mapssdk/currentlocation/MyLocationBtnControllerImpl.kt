/*
 * Keeps the location button look and map location following in step with clicks, location events
 * and user map gestures. initialize must run first: it binds the delegates, subscribes to map
 * events, sets the mode from config, marks the button in progress and starts listening for
 * locations. The first location clears in-progress; after that a user gesture switches to Free and
 * clicks cycle modes. release drops both subscriptions and both delegates.
 */
package ru.brisarex.geo.mapssdk.currentlocation

import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.Move
import ru.brisarex.geo.mapssdk.map.event.OnMapClicked
import ru.brisarex.geo.mapssdk.map.event.OnMapLongClicked

/**
 * Контроллер кнопки, выполнимющий логику переключения режимов и управления представлением карты
 */
class MyLocationBtnControllerImpl(
    private val locationEventBus: EventBus<MapLocation>,
    private val myLocationBtnEventBus: MyLocationBtnEventBus,
) : MyLocationBtnController {

    private var mode: LocationMode = LocationMode.NotActive
    private var viewDelegate: MyLocationBtnDelegate? = null
    private var mapViewDelegate: MapViewDelegate? = null
    /**
     * Last location with both coordinates non-null; it stays null until such an event arrives, so
     * centering is skipped until then.
     */
    private var currentLocation: MapLocation? = null
    /**
     * Makes repeated subscribe calls add one listener, and lets unsubscribe run only when
     * subscribed.
     */
    private var isSubscribed = false

    /**
     * Прикладывает к представлению карты текущий режим
     */
    private fun applyCurrentMode() {
        // Active and NotActive differ only in the button look: both ensure listening, turn
        // following on and jump to the last location without animation. Free only turns following
        // off and leaves listening as it was.
        when (mode) {
            LocationMode.Active -> {
                viewDelegate?.setActive()
                startListenLocationEvents()
                mapViewDelegate?.followLocation(true)
                currentLocation?.let { mapViewDelegate?.setCenter(it, animated = false) }
            }

            LocationMode.NotActive -> {
                viewDelegate?.setNotActive()
                startListenLocationEvents()
                mapViewDelegate?.followLocation(true)
                currentLocation?.let { mapViewDelegate?.setCenter(it, animated = false) }
            }

            LocationMode.Free -> {
                viewDelegate?.setFree()
                mapViewDelegate?.followLocation(false)
            }
        }
    }

    /**
     * Получает события геолокации. По первому событию снимает с кнопки индикатор ожидания
     * и запоминает текущую локацию.
     */
    internal fun onLocationEvent(location: MapLocation) {
        // The in-progress flag set in initialize is cleared by the first location. Free mode keeps
        // the Free look here.
        if (viewDelegate?.isInProgress() == true) {
            // Первое событие - показало что позиция определена
            viewDelegate?.setInProgress(false)
            // Picks the look from the mode as it stands now, since setMode may have changed it
            // while the button was still in progress.
            if (mode == LocationMode.Active) {
                viewDelegate?.setActive()
            } else if (mode == LocationMode.Free) {
                viewDelegate?.setFree()
            } else {
                viewDelegate?.setNotActive()
            }
        }
        // Null coordinates never overwrite a stored location, so onClick and applyCurrentMode keep
        // the last complete one.
        if (location.latitude != null && location.longitude != null && currentLocation != location) {
            currentLocation = location
        }
    }

    /**
     * События перемещения, нажатия и долгого нажатия на карту
     */
    internal fun onMapEvent(event: MapViewEvent) {
        if ((event is Move || event is OnMapClicked || event is OnMapLongClicked) && event.userInitiated) {
            // The == false test also fails when viewDelegate is null, so gestures before
            // initialize, after release or before the first location keep the mode.
            if (viewDelegate?.isInProgress() == false) {
                viewDelegate?.setFree()
                mode = LocationMode.Free
                // Когда пользователь сам движет картой, кнопка переключается во Free и полностью разрывает связь.
                mapViewDelegate?.followLocation(false)
            }
        }
    }

    private fun setDefaultMode() {
        val defaultLocationMode = mapGlobalConfig.startOptions.compassLocationMode
        // Mirrors ModeSwitcher: FreeArrow gives NotActive, StableArrow gives Active, Paired gives
        // Free. Only the button look is set, map following is not touched, and other values throw.
        when (defaultLocationMode) {
            CompassLocationMode.FreeArrow -> {
                mode = LocationMode.NotActive
                viewDelegate?.setNotActive()
            }

            CompassLocationMode.StableArrow -> {
                mode = LocationMode.Active
                viewDelegate?.setActive()
            }

            CompassLocationMode.Paired -> {
                mode = LocationMode.Free
                viewDelegate?.setFree()
            }

            else -> error("No such state")
        }
    }

    private fun startListenLocationEvents() {
        if (!isSubscribed) {
            locationEventBus.subscribe(this::onLocationEvent)
            isSubscribed = true
        }
    }

    private fun stopListenLocationEvents() {
        if (isSubscribed) {
            locationEventBus.unsubscribe(this::onLocationEvent)
            isSubscribed = false
        }
    }

    /**
     * Active and NotActive swap, and Free returns to NotActive, so a click after a gesture
     * re-centers on the last location.
     */
    private fun switchToNextMode() {
        mode = when (mode) {
            LocationMode.Active -> LocationMode.NotActive
            LocationMode.NotActive -> LocationMode.Active
            LocationMode.Free -> LocationMode.NotActive
        }
        applyCurrentMode()
    }

    override fun initialize(view: MyLocationBtnDelegate, mapViewDelegate: MapViewDelegate) {
        viewDelegate = view
        this.mapViewDelegate = mapViewDelegate
        mapViewDelegate.subscribe(this::onMapEvent)
        setDefaultMode()
        viewDelegate?.setInProgress(true)
        // Following is turned on whatever the config says, so even a Paired start in Free follows
        // location until a user gesture.
        mapViewDelegate.followLocation(true)
        startListenLocationEvents()
        myLocationBtnEventBus.onInitialized()
    }

    override fun onClick() {
        // While waiting for the first location a click only turns the map back to bearing 0 with
        // animation, with no mode change and no ButtonClicked event.
        if (viewDelegate?.isInProgress() == true) {
            mapViewDelegate?.setBearing(0f, animated = true)
        } else {
            myLocationBtnEventBus.onButtonClick()
            switchToNextMode()
            mapViewDelegate?.followLocation(true)
            currentLocation?.let {
                if (it.latitude != null && it.longitude != null) {
                    mapViewDelegate?.setCurrentLocation(it)
                }
            }
        }
    }

    override fun release() {
        // Unsubscribes while mapViewDelegate is still set; with both delegates null, later
        // location and map events no longer reach the view.
        mapViewDelegate?.unsubscribe(this::onMapEvent)
        stopListenLocationEvents()
        mapViewDelegate = null
        viewDelegate = null
    }

    /**
     * Initial re-reads the config without touching the map, Free and both following modes are
     * applied at once, and any other MapMode is ignored.
     */
    override fun setMode(mode: MapMode) {
        when (mode) {
            MapMode.Initial -> {
                setDefaultMode()
            }

            MapMode.Free -> {
                this.mode = LocationMode.Free
                applyCurrentMode()
            }

            MapMode.FollowLocation, MapMode.FollowBearingAndLocation -> {
                this.mode = LocationMode.Active
                applyCurrentMode()
            }

            else -> {}
        }
    }
}
