/*
 * Picks paint opacity either from a named source field or as a fixed float, defaulting to fully
 * opaque 1f.
 */
package ru.pelraro.maps.data.layers

sealed class PaintOpacity {

    data class SourceOpacity(
        val opacityField: String = DEFAULT_OPACITY_FIELD,
    ) : PaintOpacity()

    data class CustomOpacity(
        val opacity: Float = 1f,
    ) : PaintOpacity()

    companion object {
        private const val DEFAULT_OPACITY_FIELD = "opacity"
    }
}
