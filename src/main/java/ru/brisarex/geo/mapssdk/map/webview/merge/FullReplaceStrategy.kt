/*
 * Lets a queued command be replaced outright by a newer command of exactly the same runtime class.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsMapViewCommand

internal class FullReplaceStrategy : MergeStrategy() {
    override fun merge(
        current: JsMapViewCommand,
        newCommand: JsMapViewCommand
    ): JsMapViewCommand {
        // The classes must match exactly, so a subclass or another command type never replaces the
        // queued one. Example: a queued SetPadding followed by another SetPadding keeps only the
        // newer one.
        if (newCommand::class.java == current::class.java) {
            return newCommand
        }
        return current
    }
}
