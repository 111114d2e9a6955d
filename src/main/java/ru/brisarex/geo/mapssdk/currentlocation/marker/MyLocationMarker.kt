package ru.brisarex.geo.mapssdk.currentlocation.marker

/**
 * The current-location marker on the map.
 */
interface MyLocationMarker {
    fun show()
    fun hide()
}
