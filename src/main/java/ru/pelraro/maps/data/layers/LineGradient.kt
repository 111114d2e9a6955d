/*
 * Wraps the list of LineGradientStop entries that make up a line gradient.
 */
package ru.pelraro.maps.data.layers

data class LineGradient(
    val stops: List<LineGradientStop>
)
