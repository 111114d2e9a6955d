/*
 * Builds the JavaScript call that styles the user-location marker from a hex colour, quoted by
 * JSONObject.quote so it becomes a valid JS string literal.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject

import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

internal class SetCurrentLocationImage(baseHexColor: String) :
    JsMapViewCommand(
        "controller.setupCurrentLocationMarker(${JSONObject.quote(baseHexColor)});",
        FullReplaceStrategy()
    )
