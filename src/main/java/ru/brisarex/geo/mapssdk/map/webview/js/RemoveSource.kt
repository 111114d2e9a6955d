package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * sourceId is embedded as-is in a single-quoted JS argument.
 */
internal class RemoveSource(sourceId: String) : JsMapViewCommand("controller.removeSource('$sourceId');", NoMergeStrategy())
