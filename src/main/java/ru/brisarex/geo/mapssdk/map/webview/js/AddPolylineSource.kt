/*
 * Builds a controller.addPolylineSource call with source text and id quoted as strings and
 * lineMetrics inlined; the result callback is optional and null by default.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class AddPolylineSource(source: String, id: String, lineMetrics: Boolean = false, onResult: ((String) -> Unit)? = null) :
    JsMapViewCommand(
        "controller.addPolylineSource(${JSONObject.quote(source)},${JSONObject.quote(id)}, $lineMetrics);",
        NoMergeStrategy(),
        onResult
    )
