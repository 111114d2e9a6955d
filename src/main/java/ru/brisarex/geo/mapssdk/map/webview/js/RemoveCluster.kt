package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * The cluster id is sent as a JSON-quoted JS string argument.
 */
internal class RemoveCluster(id: String) : JsMapViewCommand("controller.removeCluster(${JSONObject.quote(id)});", NoMergeStrategy())
