package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

/**
 * Включить или выключить режим вождения
 */
internal class SetDriveMode(isDriveModeOn: Boolean)
    : JsMapViewCommand("controller.setDriveMode($isDriveModeOn);", NoMergeStrategy())
