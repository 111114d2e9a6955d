package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * markerId is passed to controller.hidePopup as a single-quoted JS string argument.
 */
internal class HidePopUp(
    markerId: String
) : JsMapViewCommand("controller.hidePopup('$markerId');", NoMergeStrategy())
