/*
 * Line styling: width defaults to 4 and dashes to (0f, 0f); lineGradient has no default and may be
 * null.
 */
package ru.brisarex.geo.data.layers

data class LinePaintProperties(
        val lineColor: PaintColor = PaintColor.SourceColor(),
        val lineWidth: Int = 4,
        val lineOpacity: PaintOpacity = PaintOpacity.SourceOpacity(),
        val lineDasharray: Pair<Float, Float> = Pair(0f, 0f),
        val lineGradient: LineGradient?
) : PaintProperties
