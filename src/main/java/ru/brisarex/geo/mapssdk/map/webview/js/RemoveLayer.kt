package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * layerId goes into the script unmodified, between single quotes.
 */
internal class RemoveLayer(layerId: String) : JsMapViewCommand("controller.removeLayer('$layerId');", NoMergeStrategy())
