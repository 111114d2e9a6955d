/*
 * Merges later zoom commands into a queued SetZoom so the queue holds a single absolute zoom.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsMapViewCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetZoom
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomIn
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomOut

internal class SetZoomStrategy : MergeStrategy() {
    override fun merge(
        current: JsMapViewCommand,
        newCommand: JsMapViewCommand
    ): JsMapViewCommand {
        // The cast throws ClassCastException unless the queued command is a SetZoom.
        current as SetZoom
        return when (newCommand) {
            is ZoomIn -> {
                // The step is added to the absolute zoom and the queued animation flag is kept.
                // Example: SetZoom(10, true) followed by ZoomIn(2, false) gives SetZoom(12, true).
                SetZoom(current.zoom + newCommand.step, current.animated)
            }
            is ZoomOut -> {
                SetZoom(current.zoom - newCommand.step, current.animated)
            }
            is SetZoom -> {
                // A newer absolute zoom replaces the queued one entirely.
                newCommand
            }
            else -> current
        }
    }
}
