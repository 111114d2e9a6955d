/*
 * A coordinate pair whose parts are both nullable and default to null.
 */
package ru.brisarex.geo.data

data class LatLon(
    val latitude: Double? = null,
    val longitude: Double? = null,
)
