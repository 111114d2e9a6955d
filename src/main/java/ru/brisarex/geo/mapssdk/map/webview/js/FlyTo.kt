/*
 * Builds a controller.flyTo options object with center as [longitude, latitude]. A null zoom
 * becomes the JS expression controller.map.getZoom(), a null duration becomes 2000, and a null
 * bearing or padding becomes JS null; paddingStart maps to left and paddingEnd to right. Example:
 * zoom null, durationMs 500 gives zoom: controller.map.getZoom(), duration: 500.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.mapssdk.map.webview.merge.FullReplaceStrategy

class FlyTo(latLon: LatLon, animated: Boolean, cameraOptions: MapCameraOptions, durationMs: Int? = null) : JsMapViewCommand(
    "controller.flyTo({" +
            "center: [${latLon.longitude}, ${latLon.latitude}], " +
            "zoom: ${cameraOptions.zoom ?: "controller.map.getZoom()"}, " +
            "animate: $animated, " +
            "duration: ${durationMs ?: "2000"}, " +
            "curve: ${cameraOptions.curve.curve}, " +
            "bearing: ${cameraOptions.bearing ?: "null"}," +
            "padding: {top: ${cameraOptions.paddingTop ?: "null"}, left: ${cameraOptions.paddingStart ?: "null"}, " +
            "right: ${cameraOptions.paddingEnd ?: "null"}, bottom: ${cameraOptions.paddingBottom ?: "null"}}});",
    FullReplaceStrategy()
)
