/*
 * Reports Move events as a centre location, a zoom and the map bounds. Because the check uses is,
 * subtypes of Move also trigger the listener.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.Move

internal class MapMoveForwarder(
    private val onMoveListener: (MapLocation, Double, MapBounds) -> Unit
) : (MapViewEvent) -> Unit {
    override fun invoke(mapEvent: MapViewEvent) {
        // The event's lat and lon form the location, and zoom and mapBounds are passed through as
        // they are.
        if (mapEvent is Move) onMoveListener(
            MapLocation(mapEvent.lat, mapEvent.lon),
            mapEvent.zoom,
            mapEvent.mapBounds
        )
    }
}
