/*
 * Inlines the Boolean into a controller.enableZoomRotate call to switch it on or off.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

class EnableZoomRotate(enable: Boolean) :
    JsMapViewCommand("controller.enableZoomRotate($enable);", NoMergeStrategy())
