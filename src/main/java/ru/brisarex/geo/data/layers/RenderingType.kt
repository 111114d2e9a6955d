/*
 * Whether a layer is drawn as lines or as filled areas.
 */
package ru.brisarex.geo.data.layers

enum class RenderingType {
    Line,
    Fill,
}
