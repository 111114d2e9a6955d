/*
 * Sends both zoom bounds in one JS call; a newer queued instance replaces an older one through
 * FullReplaceStrategy.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

internal class SetMinMaxZoomLevel(minZoom: Float, maxZoom: Float)
    : JsMapViewCommand("controller.setMinMaxZoom($minZoom, $maxZoom);", FullReplaceStrategy())
