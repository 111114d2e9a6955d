package ru.brisarex.geo.mapssdk.compass.mode.state

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

/**
 * All arguments are nullable, and a null delegate or bus skips that part. LiveArrowState
 * subscribes the magnetometer listener, PairedState unsubscribes it, and LiveBackgroundState
 * leaves it unchanged.
 */
interface CompassControlsState {

    /**
     * Применяет состояние контролов. Может менять состояние вью, положение стрелки на вью, положение стрелки на карте,
     * скролл карты, следование за направлением взгляда и пр.
     *
     * Подписываться на события [magnetometerEventBus] является ответственностью состояния.
     */
    fun applyState(
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
        magnetometerEventBus: EventBus<Vector3>?,
        locationsEventListener: ((MapLocation) -> Unit)? = null,
        sensorListener: ((Vector3) -> Unit)? = null,
    )
}
