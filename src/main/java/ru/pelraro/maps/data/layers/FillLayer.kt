/*
 * Builds a Layer whose type is always Fill; the constructor accepts only FillPaintProperties as
 * its paint.
 */
package ru.pelraro.maps.data.layers

class FillLayer(
    layerId: String,
    sourceId: String,
    paintProperties: FillPaintProperties
) : Layer(
    type = RenderingType.Fill,
    layerId = layerId,
    sourceId = sourceId,
    paintProperties = paintProperties
)
