/*
 * Coordinate pair whose latitude and longitude may each be null, which is the default.
 */
package ru.pelraro.maps.data

data class LatLon(
    val latitude: Double? = null,
    val longitude: Double? = null,
)
