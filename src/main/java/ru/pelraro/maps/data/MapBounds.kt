/*
 * Southwest and northeast corners, each defaulting to a LatLon with null coordinates.
 */
package ru.pelraro.maps.data

data class MapBounds(
    val southwest: LatLon = LatLon(),
    val northeast: LatLon = LatLon(),
)
