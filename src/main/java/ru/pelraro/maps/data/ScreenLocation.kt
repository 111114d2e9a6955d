/*
 * Holds a screen position as a pair of double x and y coordinates.
 */
package ru.pelraro.maps.data

data class ScreenLocation(
    val x: Double,
    val y: Double,
)
