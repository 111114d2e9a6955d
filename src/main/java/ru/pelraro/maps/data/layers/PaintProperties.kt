package ru.pelraro.maps.data.layers

/**
 * Paint settings of a layer: FillPaintProperties or LinePaintProperties.
 */
sealed interface PaintProperties
