/*
 * Holds the current compass mode and maps it to one of three injected control states, so callers
 * get back the CompassControlsState to apply after each change. Every mutator sets currentMode
 * first and then returns getStateForMode(), so the returned state always matches currentMode. The
 * switcher never calls applyState itself; the caller decides when the returned state is applied.
 */
package ru.brisarex.geo.mapssdk.compass.mode

import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.compass.CompassViewController
import ru.brisarex.geo.mapssdk.compass.mode.state.CompassControlsState
import ru.brisarex.geo.mapssdk.compass.mode.state.LiveArrowState
import ru.brisarex.geo.mapssdk.compass.mode.state.LiveBackgroundState
import ru.brisarex.geo.mapssdk.compass.mode.state.PairedState

/**
 * Переключает состояние [currentMode]. В зависимости от режима и состояния контролов.
 */
class ModeSwitcher(
    private val liveArrowState: LiveArrowState,
    private val liveBackgroundState: LiveBackgroundState,
    private val pairedState: PairedState,
) {
    /**
     * Starts at CompassViewController.DEFAULT_MODE, not at the configured mode; only
     * resetToDefaultMode reads the config, and only this class can change the value.
     */
    var currentMode = CompassViewController.DEFAULT_MODE
        private set

    private fun getStateForMode(): CompassControlsState = when (currentMode) {
        CompassMode.LiveArrow -> liveArrowState
        CompassMode.Paired -> pairedState
        CompassMode.LiveBackground -> liveBackgroundState
    }

    /**
     * Установить базовое состояние(определяется в конфиге)
     */
    fun resetToDefaultMode(): CompassControlsState {
        val defaultLocationMode = mapGlobalConfig.startOptions.compassLocationMode
        // Config to mode: FreeArrow gives LiveArrow, StableArrow gives LiveBackground, Paired
        // stays Paired; any other value throws IllegalStateException before currentMode is
        // assigned.
        currentMode = when (defaultLocationMode) {
            CompassLocationMode.FreeArrow -> CompassMode.LiveArrow
            CompassLocationMode.StableArrow -> CompassMode.LiveBackground
            CompassLocationMode.Paired -> CompassMode.Paired
            else -> error("No such state")
        }
        return getStateForMode()
    }

    /**
     * Установить парное состояние
     */
    fun resetToPairedMode(): CompassControlsState {
        currentMode = CompassMode.Paired
        return getStateForMode()
    }

    /**
     * Переключить состояние
     */
    fun switchToNextMode(): CompassControlsState {
        // Toggle cycle: LiveArrow goes to LiveBackground, while both Paired and LiveBackground go
        // to LiveArrow, so this method never enters Paired; only resetToPairedMode,
        // resetToDefaultMode or switchToParticularMode can.
        currentMode = when (currentMode) {
            CompassMode.LiveArrow -> CompassMode.LiveBackground
            CompassMode.Paired, CompassMode.LiveBackground -> CompassMode.LiveArrow
        }
        return getStateForMode()
    }

    /**
     * Установить конкретное состояние
     */
    fun switchToParticularMode(mode: CompassMode): CompassControlsState {
        currentMode = mode
        return getStateForMode()
    }
}
