/*
 * Whether a layer is drawn as lines or as filled areas.
 */
package ru.pelraro.maps.data.layers

enum class RenderingType {
    Line,
    Fill,
}
