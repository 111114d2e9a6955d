/*
 * Paint settings for line layers; the defaults are width 4, a dash pair of zeros, no gradient, and
 * SourceColor and SourceOpacity.
 */
package ru.pelraro.maps.data.layers

data class LinePaintProperties(
    val lineColor: PaintColor = PaintColor.SourceColor(),
    val lineWidth: Int = 4,
    val lineOpacity: PaintOpacity = PaintOpacity.SourceOpacity(),
    val lineDasharray: Pair<Float, Float> = Pair(0f, 0f),
    val lineGradient: LineGradient? = null
) : PaintProperties
