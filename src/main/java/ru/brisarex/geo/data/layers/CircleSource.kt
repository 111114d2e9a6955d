/*
 * A map data source made from a center, a radius and a step count, compared by all four fields.
 */
package ru.brisarex.geo.data.layers

import ru.brisarex.geo.data.LatLon

data class CircleSource(override val id: String,
                        val center: LatLon,
                        val radius: Double,
                        val steps: Int)
    : MapDataSource()
