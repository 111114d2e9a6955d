/*
 * Sealed base for layers, binding a rendering type and paint properties to a layer id and source
 * id.
 */
package ru.pelraro.maps.data.layers

sealed class Layer(
    val type: RenderingType,
    val layerId: String,
    val sourceId: String,
    val paintProperties: PaintProperties
)
