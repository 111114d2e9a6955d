package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.ZoomInStrategy

/**
 * Приблизить карту
 */
internal class ZoomIn(val step: Float, val animated: Boolean) :
    JsMapViewCommand("controller.zoomIn($step, $animated);", ZoomInStrategy())
