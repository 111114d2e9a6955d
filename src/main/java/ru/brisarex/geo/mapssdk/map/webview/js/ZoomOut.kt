/*
 * Step and animated are public so the zoom merge strategies can add or subtract steps.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.ZoomOutStrategy

internal class ZoomOut(val step: Float, val animated: Boolean) :
    JsMapViewCommand("controller.zoomOut($step, $animated);", ZoomOutStrategy())
