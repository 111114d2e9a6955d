package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

/**
 * Padding for the next camera move only, as a JS object literal; newer queued padding wins.
 */
internal class SetNextPadding(
    top: Double,
    left: Double,
    right: Double,
    bottom: Double
) : JsMapViewCommand(
    "controller.setNextPadding({top: $top, left: $left, right: $right, bottom: $bottom});",
    FullReplaceStrategy()
)
