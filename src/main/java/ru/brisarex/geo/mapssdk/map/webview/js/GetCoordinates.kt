/*
 * Passes a screen point as [x, y] to controller.getCoordinates; onResult is handed to the base
 * command.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class GetCoordinates(point: ScreenLocation, onResult: (String) -> Unit) : JsMapViewCommand(
    "controller.getCoordinates([${point.x},${point.y}]);",
    NoMergeStrategy(),
    onResult
)
