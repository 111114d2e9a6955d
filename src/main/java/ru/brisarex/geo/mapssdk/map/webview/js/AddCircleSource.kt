/*
 * Builds a controller.addCircleSource call with the center as [longitude, latitude], radius and
 * steps inlined as numbers and the id JSON-quoted; onResult goes to the base command.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class AddCircleSource(center: LatLon, radius: Double, steps: Int, id: String, onResult: (String) -> Unit) :
    JsMapViewCommand(
        "controller.addCircleSource([${center.longitude}, ${center.latitude}], $radius, $steps, ${JSONObject.quote(id)});",
        NoMergeStrategy(),
        onResult
    )
