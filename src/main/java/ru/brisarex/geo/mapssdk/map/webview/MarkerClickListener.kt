/*
 * Adapts map view events to a marker-click callback: only OnMarkerClicked is forwarded, as marker
 * id plus a MapLocation built from the event's lat and lon; other events are ignored.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.OnMarkerClicked

internal class MarkerClickListener(private val onClickListener: (String, MapLocation) -> Unit) : Function1<MapViewEvent, Unit> {
    override fun invoke(mapEvent: MapViewEvent) {
        when (mapEvent) {
            is OnMarkerClicked -> onClickListener.invoke(mapEvent.markerId, MapLocation(mapEvent.lat, mapEvent.lon))
            else -> {
            }
        }
    }
}
