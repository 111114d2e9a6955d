/*
 * Removes one marker by id, JSON-quoted so special characters stay inside the JS string.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

internal class RemoveMarker(id: String) : JsMapViewCommand(
    "controller.removeMarker(${JSONObject.quote(id)});",
    NoMergeStrategy()
)
