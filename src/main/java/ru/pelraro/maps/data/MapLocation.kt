/*
 * Holds one position reading whose fields are all nullable and default to null.
 */
package ru.pelraro.maps.data

public data class MapLocation(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val speed: Float? = null,
    val bearing: Float? = null,
    val accuracy: Float? = null,
    val altitude: Double? = null,
) {
    public companion object {
        /**
         * Shared all-null instance; data-class equality makes it equal to any MapLocation().
         */
        public val EMPTY: MapLocation = MapLocation()
    }
}
