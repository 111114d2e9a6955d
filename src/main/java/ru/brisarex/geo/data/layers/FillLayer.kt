/*
 * Builds a Layer tagged RenderingType.Fill that accepts only fill paint properties.
 */
package ru.brisarex.geo.data.layers

class FillLayer(
        layerId: String,
        sourceId: String,
        paintProperties: FillPaintProperties
) : Layer(RenderingType.Fill, layerId, sourceId, paintProperties)
