/*
 * Builds a controller.addMarker call: quoted id, [longitude, latitude] coordinates, the image hash
 * and alignment value in single quotes, then width, height and the alignment's x and y offsets.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class AddMarker(coordinates: MapLocation, mapMarker: MapMarker, markerImageHash: Int) : JsMapViewCommand(
    "controller.addMarker(${JSONObject.quote(mapMarker.id)}, [${coordinates.longitude}, ${coordinates.latitude}], '$markerImageHash','" +
            "${mapMarker.alignment.value}', ${mapMarker.width}, ${mapMarker.height}, " +
            "${mapMarker.alignment._offsetX}, ${mapMarker.alignment._offsetY});",
    NoMergeStrategy()
)
