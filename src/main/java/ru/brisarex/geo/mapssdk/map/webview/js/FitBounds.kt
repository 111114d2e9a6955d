package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

/**
 * Границы передаются как юго-западный и северо-восточный углы в порядке [lon, lat].
 */
class FitBounds(northWest: LatLon, southEast: LatLon, animated: Boolean) : JsMapViewCommand(
    "controller.fitBounds([[${northWest.longitude}, ${southEast.latitude}]," +
            "[${southEast.longitude}, ${northWest.latitude}]], $animated);",
    FullReplaceStrategy()
)
