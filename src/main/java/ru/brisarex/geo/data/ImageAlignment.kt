/*
 * Nine anchor positions, each with a string value; only Center takes offsets, which it passes on
 * as the base's _offsetX and _offsetY, while the others fix both at zero.
 */
package ru.brisarex.geo.data

sealed class ImageAlignment(
    val value: String,
    val _offsetX: Int = 0,
    val _offsetY: Int = 0
) {
    object TopLeft : ImageAlignment("topLeft", 0, 0)
    object Top : ImageAlignment("top", 0, 0)
    object TopRight : ImageAlignment("topRight", 0, 0)
    object Left : ImageAlignment("left", 0, 0)
    data class Center(val offsetX: Int = 0, val offsetY: Int = 0) : ImageAlignment("center", offsetX, offsetY)
    object Right : ImageAlignment("right", 0, 0)
    object BottomLeft : ImageAlignment("bottomLeft", 0, 0)
    object Bottom : ImageAlignment("bottom", 0, 0)
    object BottomRight : ImageAlignment("bottomRight", 0, 0)
}
