/*
 * Passes the two Base64 strings to controller.addSourcesAndLayers as single-quoted literals, with
 * FullReplaceStrategy as the merge strategy.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

class AddSourcesAndLayers(sourcesBase64String: String, layersBase64String: String) :
    JsMapViewCommand("controller.addSourcesAndLayers('$sourcesBase64String', '$layersBase64String');", FullReplaceStrategy())
