package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * Открыть Pop-Up метки
 */
internal class ShowPopUp(markerId: String, content: String) : JsMapViewCommand(
    "controller.displayPopup(${JSONObject.quote(markerId)}, ${JSONObject.quote(content)});",
    NoMergeStrategy()
)
