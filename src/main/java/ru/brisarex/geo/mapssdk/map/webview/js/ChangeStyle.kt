/*
 * Switches the map style by passing the style's styleName, JSON-quoted, to controller.changeStyle,
 * using FullReplaceStrategy.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

class ChangeStyle(style: MapStyle) :
    JsMapViewCommand("controller.changeStyle(${JSONObject.quote(style.styleName)});", FullReplaceStrategy())
