package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsMapViewCommand

/**
 * Queued commands of this kind never absorb newer ones, so every new command is kept in the queue.
 */
internal class NoMergeStrategy : MergeStrategy() {
    override fun merge(current: JsMapViewCommand, newCommand: JsMapViewCommand): JsMapViewCommand {
        return current
    }
}
