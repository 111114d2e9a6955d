package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.SetZoomStrategy

/**
 * Zoom and animated are public so merge strategies can read them when combining zoom commands.
 */
internal class SetZoom(val zoom: Float, val animated: Boolean) : JsMapViewCommand(
    "controller.setZoom($zoom, $animated);",
    SetZoomStrategy()
)
