package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * layerId goes into the script as a JSON-quoted string.
 */
internal class RemoveLayer(layerId: String) : JsMapViewCommand("controller.removeLayer(${JSONObject.quote(layerId)});", NoMergeStrategy())
