/*
 * Passes map long-click events on as a map location plus a screen location; any other event type
 * is dropped without calling the listener.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.OnMapLongClicked

internal class MapLongClickForwarder(
    private val onClickListener: (MapLocation, ScreenLocation) -> Unit
) : (MapViewEvent) -> Unit {
    override fun invoke(mapEvent: MapViewEvent) {
        if (mapEvent is OnMapLongClicked)
            // Latitude and longitude are wrapped in a new MapLocation, while the screen location
            // is passed on unchanged.
            onClickListener.invoke(MapLocation(mapEvent.lat, mapEvent.lon), mapEvent.screenLocation)
    }
}
