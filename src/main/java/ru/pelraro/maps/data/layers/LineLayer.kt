/*
 * Builds a Layer whose type is always Line; the constructor accepts only LinePaintProperties as
 * its paint.
 */
package ru.pelraro.maps.data.layers

class LineLayer(
    layerId: String,
    sourceId: String,
    paintProperties: LinePaintProperties
) : Layer(
    type = RenderingType.Line,
    layerId = layerId,
    sourceId = sourceId,
    paintProperties = paintProperties
)
