/*
 * Turns cluster-click map events into a callback carrying the clicked location; every other event
 * type is ignored.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.OnClusterClicked

internal class ClusterClickForwarder(
    private val onClickListener: (MapLocation) -> Unit
) : (MapViewEvent) -> Unit {
    override fun invoke(mapEvent: MapViewEvent) {
        // The event's lat and lon become a new MapLocation before the listener runs.
        if (mapEvent is OnClusterClicked) onClickListener.invoke(
            MapLocation(
                mapEvent.lat,
                mapEvent.lon
            )
        )
    }
}
