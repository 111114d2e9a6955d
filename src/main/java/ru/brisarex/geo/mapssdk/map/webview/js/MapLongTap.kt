/*
 * Builds a long-tap command whose script passes the screen point to controller.longTap as an [x,y]
 * array.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

internal class MapLongTap(screenLocation: ScreenLocation) : JsMapViewCommand(
    script = "controller.longTap([${screenLocation.x},${screenLocation.y}]);",
    merger = NoMergeStrategy()
)
