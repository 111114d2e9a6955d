/*
 * Describes a circular map data source by id, center point, radius and step count.
 */
package ru.pelraro.maps.data.layers

import ru.pelraro.maps.data.LatLon

data class CircleSource(
    override val id: String,
    val center: LatLon,
    val radius: Double,
    val steps: Int
) : MapDataSource()
