/*
 * Holds a value-compared pair of x and y coordinates as doubles.
 */
package ru.brisarex.geo.data

data class ScreenLocation(
        val x: Double,
        val y: Double
)
