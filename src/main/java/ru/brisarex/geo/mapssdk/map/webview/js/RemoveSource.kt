package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * sourceId is embedded as a JSON-quoted JS argument.
 */
internal class RemoveSource(sourceId: String) : JsMapViewCommand("controller.removeSource(${JSONObject.quote(sourceId)});", NoMergeStrategy())
