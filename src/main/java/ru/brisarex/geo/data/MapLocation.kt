/*
 * Holds an optional position and optional motion readings, each null when unknown.
 */
package ru.brisarex.geo.data

data class MapLocation(
    val latitude: Double? = null,
    val longitude: Double? = null,
    // region
    val speed: Float? = null,
    val bearing: Float? = null,
    val accuracy: Float? = null,
    val altitude: Double? = null,
    // endregion
) {
    companion object {
        /**
         * All fields take their null defaults.
         */
        val EMPTY = MapLocation()
    }
}
