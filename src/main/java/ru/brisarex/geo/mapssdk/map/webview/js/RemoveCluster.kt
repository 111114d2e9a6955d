package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * The cluster id is sent as a single-quoted JS string argument.
 */
internal class RemoveCluster(id: String) : JsMapViewCommand("controller.removeCluster('$id');", NoMergeStrategy())
