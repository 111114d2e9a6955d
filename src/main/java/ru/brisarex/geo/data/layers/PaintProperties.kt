package ru.brisarex.geo.data.layers

/**
 * Paint settings of a layer: FillPaintProperties or LinePaintProperties.
 */
sealed interface PaintProperties
