/*
 * Builds a controller.addSource call passing the GeoJSON text as a quoted string, then the quoted
 * source id and lineMetrics, false by default; onResult is optional.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class AddGeojsonSource(sourceId: String, geojsonData: String, lineMetrics: Boolean = false, onResult: ((String) -> Unit)? = null) :
    JsMapViewCommand(
        "controller.addSource(${JSONObject.quote(geojsonData)}, ${JSONObject.quote(sourceId)}, $lineMetrics);",
        NoMergeStrategy(),
        onResult
    )
