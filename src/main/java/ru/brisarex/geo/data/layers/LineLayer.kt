/*
 * Builds a Layer tagged RenderingType.Line that accepts only line paint properties.
 */
package ru.brisarex.geo.data.layers

class LineLayer(
        layerId: String,
        sourceId: String,
        paintProperties: LinePaintProperties
) : Layer(RenderingType.Line, layerId, sourceId, paintProperties)
