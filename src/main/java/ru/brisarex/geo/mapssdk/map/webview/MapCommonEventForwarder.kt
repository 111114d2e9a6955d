/*
 * Converts internal map view events into the public MapCommonEvent form and sends them to a single
 * listener. Lifecycle events are filtered out first and produce no call at all. Every remaining
 * event is given a MapEventType plus whichever optional fields its own type carries. Fields that
 * do not apply to that type are left null.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapCommonEvent
import ru.brisarex.geo.data.MapEventType
import ru.brisarex.geo.mapssdk.map.event.AllResourcesLoaded
import ru.brisarex.geo.mapssdk.map.event.GetCoordinates
import ru.brisarex.geo.mapssdk.map.event.MapLoad
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.Move
import ru.brisarex.geo.mapssdk.map.event.MoveEnd
import ru.brisarex.geo.mapssdk.map.event.MoveStart
import ru.brisarex.geo.mapssdk.map.event.None
import ru.brisarex.geo.mapssdk.map.event.OnClusterClicked
import ru.brisarex.geo.mapssdk.map.event.OnMapClicked
import ru.brisarex.geo.mapssdk.map.event.OnMapLongClicked
import ru.brisarex.geo.mapssdk.map.event.OnMarkerClicked
import ru.brisarex.geo.mapssdk.map.event.Rotate
import ru.brisarex.geo.mapssdk.map.event.RotateEnd
import ru.brisarex.geo.mapssdk.map.event.RotateStart
import ru.brisarex.geo.mapssdk.map.event.StyleLoaded
import ru.brisarex.geo.mapssdk.map.event.Zoom
import ru.brisarex.geo.mapssdk.map.event.ZoomEnd
import ru.brisarex.geo.mapssdk.map.event.ZoomStart

internal class MapCommonEventForwarder(
    private val listener: (MapCommonEvent) -> Unit
) : (MapViewEvent) -> Unit {
    override fun invoke(mapViewEvent: MapViewEvent) {
        // Internal lifecycle events are not forwarded to the common listener
        if (mapViewEvent is None ||
            mapViewEvent is AllResourcesLoaded ||
            mapViewEvent is StyleLoaded ||
            mapViewEvent is MapLoad ||
            mapViewEvent is GetCoordinates
        )
            return

        // The arguments are positional: user-initiated flag, type, zoom, bearing, click location,
        // bounds, marker id, screen location and scale. This order must stay in step with the
        // MapCommonEvent constructor.
        val event = MapCommonEvent(
            mapViewEvent.userInitiated,
            when {
                // The start and end variants are tested inside the general branch, before the else
                // that falls back to plain Move. The Rotate and Zoom branches follow the same
                // pattern.
                mapViewEvent is Move -> when {
                    mapViewEvent is MoveStart -> MapEventType.MoveStart
                    mapViewEvent is MoveEnd -> MapEventType.MoveEnd
                    else -> MapEventType.Move
                }

                // For example, an OnMapLongClicked event gets its lat and lon copied into a
                // LatLon. Its screenLocation arrives through the elvis fallback, because the
                // OnMapClicked cast yields null.
                mapViewEvent is OnClusterClicked -> MapEventType.OnClusterClicked
                mapViewEvent is OnMapClicked -> MapEventType.OnMapClicked
                mapViewEvent is OnMapLongClicked -> MapEventType.OnMapLongClicked
                mapViewEvent is OnMarkerClicked -> MapEventType.OnMarkerClicked
                mapViewEvent is Rotate -> when {
                    mapViewEvent is RotateStart -> MapEventType.RotateStart
                    mapViewEvent is RotateEnd -> MapEventType.RotateEnd
                    else -> MapEventType.Rotate
                }
                mapViewEvent is Zoom -> when {
                    mapViewEvent is ZoomStart -> MapEventType.ZoomStart
                    mapViewEvent is ZoomEnd -> MapEventType.ZoomEnd
                    else -> MapEventType.Zoom
                }

                else -> MapEventType.None
            },
            (mapViewEvent as? Zoom)?.zoom,
            (mapViewEvent as? Rotate)?.bearing,
            when (mapViewEvent) {
                is OnMapClicked -> LatLon(mapViewEvent.lat, mapViewEvent.lon)
                is OnMapLongClicked -> LatLon(mapViewEvent.lat, mapViewEvent.lon)
                else -> null
            },
            (mapViewEvent as? Move)?.mapBounds,
            (mapViewEvent as? OnMarkerClicked)?.markerId,
            (mapViewEvent as? OnMapClicked)?.screenLocation
                ?: (mapViewEvent as? OnMapLongClicked)?.screenLocation,
            (mapViewEvent as? Zoom)?.scale
        )

        // The listener is invoked once per forwarded event, synchronously inside this call.
        listener.invoke(event)
    }
}
