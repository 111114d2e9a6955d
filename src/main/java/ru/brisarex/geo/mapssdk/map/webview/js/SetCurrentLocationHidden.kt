package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

/**
 * Скрыть или показать метку местоположения пользователя
 */
internal class SetCurrentLocationHidden(hidden: Boolean) :
    JsMapViewCommand("controller.setCurrentLocationHidden($hidden);", FullReplaceStrategy())
