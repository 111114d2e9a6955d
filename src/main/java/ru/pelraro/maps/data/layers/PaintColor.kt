/*
 * Picks paint color either from a named source field or as one fixed color string.
 */
package ru.pelraro.maps.data.layers

sealed class PaintColor {

    data class SourceColor(
        val colorField: String = DEFAULT_COLOR_FIELD,
    ) : PaintColor()

    data class CustomColor(
        val color: String = "",
    ) : PaintColor()

    companion object {
        private const val DEFAULT_COLOR_FIELD = "hexcolor"
    }
}
