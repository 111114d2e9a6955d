/*
 * Fill color and opacity, defaulting to new PaintColor.SourceColor and PaintOpacity.SourceOpacity
 * instances.
 */
package ru.brisarex.geo.data.layers

data class FillPaintProperties(
        val fillColor: PaintColor = PaintColor.SourceColor(),
        val fillOpacity: PaintOpacity = PaintOpacity.SourceOpacity()
) : PaintProperties
