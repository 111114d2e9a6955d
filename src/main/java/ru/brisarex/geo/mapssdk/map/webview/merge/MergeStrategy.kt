package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsMapViewCommand

/**
 * Decides how a queued command absorbs a newer one: return current to leave it unchanged, or
 * another command to take its place.
 */
abstract class MergeStrategy {
    abstract fun merge(
        current: JsMapViewCommand,
        newCommand: JsMapViewCommand
    ): JsMapViewCommand
}
