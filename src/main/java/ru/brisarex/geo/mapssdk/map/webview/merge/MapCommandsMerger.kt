/*
 * Folds a new map command into a pending queue of commands, so that related commands collapse
 * rather than pile up.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import java.util.LinkedList
import java.util.Queue

import ru.brisarex.geo.mapssdk.map.webview.js.JsMapViewCommand

internal class MapCommandsMerger {

    fun mergeCommands(
        queue: Queue<JsMapViewCommand>,
        newCommand: JsMapViewCommand
    ): Queue<JsMapViewCommand> {
        // True once any queued command has changed by merging, meaning the new command has been
        // absorbed.
        var equalsFlag = false
        // Если новая команда слилась с какой-либо из очереди, отдельно она не добавляется
        val list = LinkedList(queue.map {
            // Several queued commands may each absorb the same new command, since every element is
            // tried.
            val merged = it.mergeWith(newCommand)
            if (merged != it) {
                equalsFlag = true
            }
            merged
        })
        // With an empty queue nothing can absorb it, so the result is a one-element list.
        if (!equalsFlag) {
            list.add(newCommand)
            list.distinct()
        }
        return list
    }
}
