/*
 * Sets the map bearing, placing bearing and animated directly into the script; merged with
 * FullReplaceStrategy.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

internal class SetBearing(bearing: Float, animated: Boolean) : JsMapViewCommand(
    script = "controller.setBearing($bearing, $animated);",
    merger = FullReplaceStrategy()
)
