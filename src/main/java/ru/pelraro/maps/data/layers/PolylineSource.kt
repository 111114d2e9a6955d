/*
 * Map data source holding polyline data under an id, with line metrics off by default.
 */
package ru.pelraro.maps.data.layers

data class PolylineSource(
    override val id: String,
    val polylineData: String,
    val lineMetrics: Boolean = false,
) : MapDataSource()
