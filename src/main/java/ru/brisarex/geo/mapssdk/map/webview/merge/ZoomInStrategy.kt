/*
 * Folds later zoom commands into a queued ZoomIn, keeping one net relative step.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsMapViewCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetZoom
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomIn
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomOut

internal class ZoomInStrategy : MergeStrategy() {
    override fun merge(
        current: JsMapViewCommand,
        newCommand: JsMapViewCommand
    ): JsMapViewCommand {
        // The cast throws ClassCastException unless the queued command is a ZoomIn.
        current as ZoomIn
        return when (newCommand) {
            is ZoomIn -> {
                // Steps add up and the newer animation flag wins. Example: ZoomIn(1, false)
                // followed by ZoomIn(2, true) gives ZoomIn(3, true).
                ZoomIn(current.step + newCommand.step, newCommand.animated)
            }
            is ZoomOut -> {
                // The step is subtracted and can go below zero. Example: ZoomIn(1) followed by
                // ZoomOut(3) gives ZoomIn(-2).
                ZoomIn(current.step - newCommand.step, newCommand.animated)
            }
            is SetZoom -> {
                newCommand
            }
            else -> current
        }
    }
}
