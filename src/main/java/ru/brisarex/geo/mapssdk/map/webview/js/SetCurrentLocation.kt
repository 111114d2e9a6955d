package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

/**
 * Coordinates go as [longitude, latitude], then the bearing (JS null when unknown); a newer
 * queued location replaces the older one.
 */
internal class SetCurrentLocation(mapLocation: MapLocation) : JsMapViewCommand(
    "controller.setCurrentLocation([${mapLocation.longitude}, ${mapLocation.latitude}], ${mapLocation.bearing ?: "null"});",
    FullReplaceStrategy()
)
