/*
 * Passes a location as [longitude, latitude], longitude first, to controller.getScreenCoordinates,
 * handing onResult to the base command.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class GetScreenCoordinates(latLon: LatLon, onResult: (String) -> Unit) : JsMapViewCommand(
    "controller.getScreenCoordinates([${latLon.longitude},${latLon.latitude}]);",
    NoMergeStrategy(),
    onResult
)
