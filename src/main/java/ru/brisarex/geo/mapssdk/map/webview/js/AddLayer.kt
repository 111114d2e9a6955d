/*
 * Builds a controller.addLayer call with layer id, source id, rendering type and paint settings,
 * each JSON-quoted, so paint settings reach JS as a string, not an object.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class AddLayer(layerId: String, sourceId: String, renderingType: String, paintSettings: String) :
    JsMapViewCommand(
        "controller.addLayer(${JSONObject.quote(layerId)}, ${JSONObject.quote(sourceId)}, " +
                "${JSONObject.quote(renderingType)}, ${JSONObject.quote(paintSettings)});",
        NoMergeStrategy()
    )
