package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * Установить режим поворота камеры вслед за пользователем
 */
internal class SetFollowBearing(follow: Boolean) : JsMapViewCommand(
    "controller.setFollowBearing($follow);",
    NoMergeStrategy()
)
