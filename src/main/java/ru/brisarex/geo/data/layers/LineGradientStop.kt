/*
 * Pairs a numeric offset with a color kept as a plain string.
 */
package ru.brisarex.geo.data.layers

data class LineGradientStop(
        val offset: Double,
        val color: String
)
