/*
 * Marker group with an id, a radius and optional text and background colors.
 */
package ru.pelraro.maps.data

data class Cluster(
    val id: String,
    val markers: List<MarkerEntity>,
    val radius: Int,
    val textColor: String? = null,
    val backgroundColor: String? = null,
)
