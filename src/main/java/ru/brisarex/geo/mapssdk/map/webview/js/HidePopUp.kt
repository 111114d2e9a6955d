package ru.brisarex.geo.mapssdk.map.webview.js

import org.json.JSONObject
import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * markerId is passed to controller.hidePopup as a JSON-quoted JS string argument.
 */
internal class HidePopUp(
    markerId: String
) : JsMapViewCommand("controller.hidePopup(${JSONObject.quote(markerId)});", NoMergeStrategy())
