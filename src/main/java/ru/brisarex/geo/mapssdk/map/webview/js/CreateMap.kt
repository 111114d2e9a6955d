/*
 * Builds the script that assigns createMap's result to a global var map, passing API key, base
 * URL, start center as [longitude, latitude], style name and zoom level in one object literal,
 * with strings JSON-quoted.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.MapViewConfig
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class CreateMap(config: MapViewConfig, baseApiUrl: String) : JsMapViewCommand(
    "var map = createMap(" +
            "{accessToken: ${JSONObject.quote(config.apiKey)}," +
            "baseApiUrl: ${JSONObject.quote(baseApiUrl)}," +
            "center: [${config.startOptions.center.longitude}, ${config.startOptions.center.latitude}]," +
            "style: ${JSONObject.quote(config.startOptions.style.styleName)}," +
            "zoom: ${config.startOptions.zoomLevel}});",
    NoMergeStrategy()
)
