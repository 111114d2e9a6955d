/*
 * Sealed base that pairs a rendering type, layer id, source id and paint properties.
 */
package ru.brisarex.geo.data.layers

sealed class Layer(
        val type: RenderingType,
        val layerId: String,
        val sourceId: String,
        val paintProperties: PaintProperties
)
