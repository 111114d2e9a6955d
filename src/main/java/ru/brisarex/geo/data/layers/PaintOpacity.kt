package ru.brisarex.geo.data.layers

/** Прозрачность границ и заливки фигур */
sealed class PaintOpacity {

    /** Прозрачность стиля фигуры задана в ее данных - source */
    data class SourceOpacity(val opacityField: String = DEFAULT_OPACITY_FIELD) : PaintOpacity()

    /** Прозрачность стиля фигуры задана напрямую */
    data class CustomOpacity(val opacity: Float = 1.0f) : PaintOpacity()

    companion object {
        /**
         * Field read from the shape's data by default; CustomOpacity defaults to 1.0f, fully
         * opaque.
         */
        private const val DEFAULT_OPACITY_FIELD = "opacity"
    }
}
