/*
 * Maps each compass mode to the map event handler injected for it, so callers route map events
 * through one lookup per mode.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.mode.CompassMode

internal class CompassMapHandlerSelector(
    private val liveArrowMapHandler: LiveArrowMapHandler,
    private val liveBackgroundMapHandler: LiveBackgroundMapHandler,
    private val pairedMapHandler: PairedMapHandler,
) {

    fun selectHandler(mode: CompassMode): CompassMapHandler {
        // No else branch, so this when stays exhaustive over CompassMode and a new mode fails to
        // compile here until it gets a handler.
        return when (mode) {
            CompassMode.LiveArrow -> liveArrowMapHandler
            CompassMode.LiveBackground -> liveBackgroundMapHandler
            CompassMode.Paired -> pairedMapHandler
        }
    }
}
