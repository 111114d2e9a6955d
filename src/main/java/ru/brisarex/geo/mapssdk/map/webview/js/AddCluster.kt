/*
 * Builds a controller.addCluster call with markers data, id and both colors JSON-quoted; note the
 * JS argument order puts background color before text color, unlike the constructor.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class AddCluster(
    markersData: String,
    id: String,
    radius: Int,
    textColor: String?,
    backgroundColor: String?
) : JsMapViewCommand(
    "controller.addCluster(${JSONObject.quote(markersData)}, ${JSONObject.quote(id)}, $radius, " +
            "${JSONObject.quote(backgroundColor)}, ${JSONObject.quote(textColor)});",
    NoMergeStrategy()
)
