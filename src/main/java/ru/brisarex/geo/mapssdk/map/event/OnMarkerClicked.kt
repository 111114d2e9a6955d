/*
 * Marker tap event carrying the marker id and its coordinates.
 */
package ru.brisarex.geo.mapssdk.map.event

class OnMarkerClicked(
    override val userInitiated: Boolean = true,
    val markerId: String,
    val lat: Double,
    val lon: Double,
) : MapViewEvent()
