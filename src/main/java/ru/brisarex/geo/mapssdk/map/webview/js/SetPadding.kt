/*
 * Sends all four padding values as one JS object literal plus an animation flag; a later
 * SetPadding replaces a queued one through FullReplaceStrategy.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

internal class SetPadding(
    top: Double,
    left: Double,
    right: Double,
    bottom: Double,
    animated: Boolean
) : JsMapViewCommand(
    "controller.setPadding({top: $top, left: $left, right: $right, bottom: $bottom}, $animated);",
    FullReplaceStrategy()
)
