/*
 * Cluster tap event with lat and lon, user-initiated by default.
 */
package ru.brisarex.geo.mapssdk.map.event

class OnClusterClicked(
    override val userInitiated: Boolean = true,
    val lat: Double,
    val lon: Double,
) : MapViewEvent()
