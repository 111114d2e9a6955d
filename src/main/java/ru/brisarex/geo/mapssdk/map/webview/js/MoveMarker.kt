/*
 * Moves a marker, with its id JSON-quoted into a JS string. The position array lists longitude
 * before latitude, and animated and duration follow as quoted strings.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

internal class MoveMarker(
    markerId: String,
    location: MapLocation,
    animated: Boolean,
    duration: Double
) : JsMapViewCommand(
    script = "controller.moveMarker(${JSONObject.quote(markerId)}, " +
            "[${location.longitude}, ${location.latitude}]" +
            ", '$animated', '$duration');",
    merger = NoMergeStrategy()
)
