/*
 * Wraps a list of gradient stops, each an offset with a color string.
 */
package ru.brisarex.geo.data.layers

data class LineGradient(
        val stops: List<LineGradientStop>
)
