package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * Установить режим следования карты за текущим местоположением пользователя
 */
internal class SetFollowLocation(follow: Boolean)
    : JsMapViewCommand("controller.setFollowLocation($follow);", NoMergeStrategy())
