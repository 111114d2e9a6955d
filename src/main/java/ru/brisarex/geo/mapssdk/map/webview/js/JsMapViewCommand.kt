/*
 * Sealed base for map JavaScript commands, holding a script, an optional result callback and a
 * MergeStrategy; mergeWith passes (this, newCommand) to it.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.MergeStrategy

sealed class JsMapViewCommand(
    val script: String,
    private val merger: MergeStrategy,
    val onResult: ((String) -> Unit)? = null
) {
    fun mergeWith(newCommand: JsMapViewCommand): JsMapViewCommand {
        return merger.merge(this, newCommand)
    }
}
