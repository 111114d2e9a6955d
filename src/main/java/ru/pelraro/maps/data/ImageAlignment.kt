/*
 * Image placement: eight fixed edge or corner positions as singletons, or Center with integer x
 * and y offsets that default to zero.
 */
package ru.pelraro.maps.data

sealed interface ImageAlignment {
    object Top : ImageAlignment
    object TopRight : ImageAlignment
    object TopLeft : ImageAlignment
    object Bottom : ImageAlignment
    object BottomRight : ImageAlignment
    object BottomLeft : ImageAlignment
    object Left : ImageAlignment
    object Right : ImageAlignment
    data class Center(val offsetX: Int = 0, val offsetY: Int = 0) : ImageAlignment
}
