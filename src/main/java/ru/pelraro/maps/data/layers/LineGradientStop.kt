/*
 * Pairs a numeric offset with a color string to form one gradient stop.
 */
package ru.pelraro.maps.data.layers

data class LineGradientStop(
    val offset: Double,
    val color: String
)
