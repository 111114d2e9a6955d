/*
 * Keeps the map's current-location marker in step with location fixes, magnetometer and gravity
 * readings, the "my location" button and user gestures on the map. Location and orientation events
 * both end in updateLocationMarkerPosition, which sends a MapLocation to the map delegate,
 * skipping repeats, and remembers it in currentLocation. A bearing is produced only after the
 * button reports Initialized and a location has been drawn; the last accepted rotation is kept and
 * reused for later fixes. The button subscription starts at construction, while show and hide
 * attach and detach the map, location and orientation buses.
 */
package ru.brisarex.geo.mapssdk.currentlocation.marker

import kotlin.math.abs
import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.data.GravityEvent
import ru.brisarex.geo.data.MagnetometerEvent
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEvent
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEventBus
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.Move
import ru.brisarex.geo.mapssdk.map.event.OnMapClicked
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.utils.getDeviceRotationFromSensors

/**
 * @param locationEventBus Event bus of location data.
 * @param orientationEventBus Event bus of device orientation data (compass).
 */
internal class MyLocationMarkerImpl(
    private val myLocationBtnEventBus: MyLocationBtnEventBus,
    private val locationEventBus: EventBus<MapLocation>,
    private val mapViewDelegate: MapViewDelegate,
    private val orientationEventBus: EventBus<Vector3>,
) : MyLocationMarker {

    /**
     * Evaluated during construction, so it reads the global map config at that moment.
     */
    private var followingState: FollowingState = setDefaultFollowingState()
    private var currentLocation: MapLocation? = null
    private var isMyLocationBtnInit = false

    private var gravityEvent: GravityEvent = GravityEvent.EMPTY
    private var magnetometerEvent: MagnetometerEvent = MagnetometerEvent.EMPTY
    /**
     * Infinity means no bearing yet. The first finite rotation always passes the delta check, and
     * onLocationEvent turns it into a null bearing.
     */
    private var previousRotation: Float = Float.POSITIVE_INFINITY

    init {
        myLocationBtnEventBus.subscribe(::onMyLocationBtnEvent)
    }

    /**
     * Обрабатывает события навигационных данных телефона.
     */
    private fun onOrientationEvent(event: Vector3) {
        // The bearing is applied to currentLocation, so readings before the button is ready or
        // before the first fix are dropped, not stored.
        if (event == Vector3.EMPTY || !isMyLocationBtnInit || currentLocation == null) {
            return
        }

        // Each event fills only its own slot. The last reading of the other sensor is kept, so a
        // rotation can be built from the latest pair.
        if (event is MagnetometerEvent && event != MagnetometerEvent.EMPTY) {
            magnetometerEvent = event
        } else if (event is GravityEvent && event != GravityEvent.EMPTY) {
            gravityEvent = event
        }

        // Both sensors must have reported at least once before a rotation is computed.
        if (magnetometerEvent == MagnetometerEvent.EMPTY ||
            gravityEvent == GravityEvent.EMPTY) return

        val rot = getDeviceRotationFromSensors(magnetometerEvent, gravityEvent)

        if (rot.isNaN()) {
            return
        }

        // Если rotation сильно не изменилась - ничего не делаем
        if (abs(previousRotation - rot) > ROTATION_DELTA) {
            // Вызываемся нечасто
            previousRotation = rot
            // For example, with previousRotation 10, a rotation of 20 differs by 10 and is
            // ignored, while 30 differs by 20 and is applied.
            currentLocation?.also { updateLocationMarkerPosition(it.copy(bearing = rot)) }
        }
    }

    /**
     * Обрабатывает события об изменении геолокации.
     */
    private fun onLocationEvent(location: MapLocation) {
        // Fixes keep the last accepted rotation as their bearing, or get null while
        // previousRotation is still infinity.
        updateLocationMarkerPosition(location.copy(bearing = previousRotation.takeIf { it.isFinite() }))
    }

    /**
     * Обрабатывает события карты.
     */
    private fun onMapEvent(event: MapViewEvent) {
        // Only user-initiated moves or clicks change the state; programmatic map events leave it
        // as it is.
        when {
            // пользователь сам переместил карту или нажал на неё
            event is Move && event.userInitiated ||
                    event is OnMapClicked && event.userInitiated ->
                followingState = FollowingState.ContinueFollow
        }
    }

    /**
     * Обрабатывает изменение состояния кнопки "Текущая геолокация".
     */
    private fun onMyLocationBtnEvent(event: MyLocationBtnEvent) {
        when (event) {
            MyLocationBtnEvent.ButtonClicked -> {
                switchFollowingState()
            }
            // This flag enables orientation handling and lets bearings through in
            // updateLocationMarkerPosition.
            MyLocationBtnEvent.Initialized -> {
                isMyLocationBtnInit = true
            }
            else -> {}
        }
    }

    /**
     * Устанавливает состояние следования при старте. Берется из конфигурации карты.
     */
    private fun setDefaultFollowingState(): FollowingState {
        return when (mapGlobalConfig.startOptions.compassLocationMode) {
            CompassLocationMode.Paired -> FollowingState.ContinueFollow
            CompassLocationMode.FreeArrow -> FollowingState.FollowBearing
            CompassLocationMode.StableArrow -> FollowingState.NoFollowBearing
        }
    }

    /**
     * Изменение состояния слежения при нажатии на кнопку "Текущая геолокация".
     */
    private fun switchFollowingState() {
        // NoFollowBearing and FollowBearing swap on each click; ContinueFollow always goes to
        // FollowBearing.
        followingState = when (followingState) {
            FollowingState.NoFollowBearing -> FollowingState.FollowBearing
            FollowingState.FollowBearing -> FollowingState.NoFollowBearing
            FollowingState.ContinueFollow -> FollowingState.FollowBearing
        }
    }

    private fun updateLocationMarkerPosition(location: MapLocation) {
        var nextLocation = location
        // Until the button is initialized, the marker is drawn without a bearing.
        if (!isMyLocationBtnInit) {
            nextLocation = location.copy(bearing = null)
        }

        // Fixes without coordinates, or equal to the last location sent, are not sent again.
        if (nextLocation.latitude == null || nextLocation.longitude == null ||
            currentLocation == nextLocation
        ) return

        mapViewDelegate.setCurrentLocation(nextLocation)
        // The icon is restored only when a location was already shown and the delegate reports it
        // hidden; the first fix does not call it.
        if (!mapViewDelegate.isMyPositionVisible && currentLocation != null) {
            mapViewDelegate.setMyPositionIcon()
        }
        currentLocation = nextLocation
    }

    override fun hide() {
        myLocationBtnEventBus.unsubscribe(::onMyLocationBtnEvent)
        mapViewDelegate.setMyPositionIcon()
        mapViewDelegate.unsubscribe(::onMapEvent)
        locationEventBus.unsubscribe(::onLocationEvent)
        orientationEventBus.unsubscribe(::onOrientationEvent)
    }

    override fun show() {
        // Removing first keeps the subscription made at construction from being added twice, since
        // bound references to the same function on this instance compare equal.
        myLocationBtnEventBus.unsubscribe(::onMyLocationBtnEvent)
        myLocationBtnEventBus.subscribe(::onMyLocationBtnEvent)
        mapViewDelegate.subscribe(::onMapEvent)
        // With no known location there is nothing to show the icon for yet.
        if (currentLocation != null) {
            mapViewDelegate.setMyPositionIcon()
        }
        locationEventBus.subscribe(::onLocationEvent)
        orientationEventBus.subscribe(::onOrientationEvent)
    }

    companion object {
        /** Изменение поворота для обновления только при существенном повороте. */
        const val ROTATION_DELTA = 15f
    }
}
