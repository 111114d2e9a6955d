/*
 * Groups markers under one id with a radius and optional colors.
 */
package ru.brisarex.geo.data

data class Cluster(
    val id: String,
    val markers: List<MarkerEntity>,
    val radius: Int,
    val textColor: String? = null,
    val backgroundColor: String? = null,
)
