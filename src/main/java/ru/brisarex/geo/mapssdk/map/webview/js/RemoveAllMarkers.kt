/*
 * Clears every marker through one script; merges use FullReplaceStrategy.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

internal class RemoveAllMarkers : JsMapViewCommand("controller.removeAllMarkers();", FullReplaceStrategy())
