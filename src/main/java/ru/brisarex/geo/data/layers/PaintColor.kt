package ru.brisarex.geo.data.layers

/** Цвета для отрисовки фигур */
sealed class PaintColor {

    /** Цвет стиля фигуры задан в ее данных - source */
    data class SourceColor(val colorField: String = DEFAULT_COLOR_FIELD) : PaintColor()

    /** Цвет стиля фигуры задан напрямую */
    data class CustomColor(val color: String = "") : PaintColor()

    companion object {
        /**
         * Field read from the shape's source data when SourceColor is built without arguments.
         */
        private const val DEFAULT_COLOR_FIELD = "hexcolor"
    }
}
