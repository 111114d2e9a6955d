package ru.brisarex.geo.data.layers

/** Полилиния */
data class PolylineSource(
        override val id: String,
        val polylineData: String,
        val lineMetrics: Boolean
) : MapDataSource()
