/*
 * Folds later zoom commands into a queued ZoomOut, keeping one net relative step.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsMapViewCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetZoom
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomIn
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomOut

internal class ZoomOutStrategy : MergeStrategy() {
    override fun merge(
        current: JsMapViewCommand,
        newCommand: JsMapViewCommand
    ): JsMapViewCommand {
        // The cast throws ClassCastException unless the queued command is a ZoomOut.
        current as ZoomOut
        return when (newCommand) {
            is ZoomIn -> {
                // The zoom-in step is subtracted and the newer animation flag is taken. Example:
                // ZoomOut(3) followed by ZoomIn(1) gives ZoomOut(2).
                ZoomOut(current.step - newCommand.step, newCommand.animated)
            }
            is ZoomOut -> {
                // Steps add up. Example: ZoomOut(1) followed by ZoomOut(2) gives ZoomOut(3).
                ZoomOut(current.step + newCommand.step, newCommand.animated)
            }
            is SetZoom -> {
                newCommand
            }
            else -> current
        }
    }
}
