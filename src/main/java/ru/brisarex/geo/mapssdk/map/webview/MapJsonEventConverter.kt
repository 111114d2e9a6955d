package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.mapssdk.map.event.AllResourcesLoaded
import ru.brisarex.geo.mapssdk.map.event.MapLoad
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.MapViewEventConverter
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

/**
 * Translates a decoded web map event into a typed MapViewEvent. Null input and unlisted types both
 * yield None. Camera move events copy centre, zoom and bounds, rebuilding the JSON MapBounds
 * corners as a data-layer MapBounds of LatLon pairs. Zoom, rotate and click events copy only the
 * fields each event type carries.
 */
class MapJsonEventConverter : MapViewEventConverter<JsonEvent?> {
    override fun convert(data: JsonEvent?): MapViewEvent = if (data == null) {
        None()
    } else {
        // Types absent from this when fall through to None rather than failing.
        when (data.type) {
            // The data-layer MapBounds is fully qualified because the bare name in this package is
            // the JSON class.
            TypeJson.Move -> Move(data.userInitiated, data.coords.lat, data.coords.lng, data.zoom,
                    ru.brisarex.geo.data.MapBounds(
                            LatLon(data.bounds.southwest.lat, data.bounds.southwest.lng),
                            LatLon(data.bounds.northeast.lat, data.bounds.northeast.lng)
                    ))
            TypeJson.MoveStart -> MoveStart(data.userInitiated, data.coords.lat, data.coords.lng,
                    data.zoom, ru.brisarex.geo.data.MapBounds(
                    LatLon(data.bounds.southwest.lat, data.bounds.southwest.lng),
                    LatLon(data.bounds.northeast.lat, data.bounds.northeast.lng)
            ))
            TypeJson.MoveEnd -> MoveEnd(data.userInitiated, data.coords.lat, data.coords.lng,
                    data.zoom, ru.brisarex.geo.data.MapBounds(
                    LatLon(data.bounds.southwest.lat, data.bounds.southwest.lng),
                    LatLon(data.bounds.northeast.lat, data.bounds.northeast.lng)
            ))
            // Zoom events carry zoom level and scale but no position.
            TypeJson.Zoom -> Zoom(data.userInitiated, data.zoom, data.scale)
            TypeJson.ZoomStart -> ZoomStart(data.userInitiated, data.zoom, data.scale)
            TypeJson.ZoomEnd -> ZoomEnd(data.userInitiated, data.zoom, data.scale)
            // Rotate events carry only the bearing.
            TypeJson.Rotate -> Rotate(data.userInitiated, data.bearing)
            TypeJson.RotateStart -> RotateStart(data.userInitiated, data.bearing)
            TypeJson.RotateEnd -> RotateEnd(data.userInitiated, data.bearing)
            // Marker clicks keep the marker id along with the clicked coordinates.
            TypeJson.OnMarkerClicked -> OnMarkerClicked(data.userInitiated, data.markerId, data.coords.lat, data.coords.lng)
            TypeJson.OnClusterClicked -> OnClusterClicked(data.userInitiated, data.coords.lat, data.coords.lng)
            TypeJson.AllResourcesLoaded -> AllResourcesLoaded()
            // Touch becomes a map click and reads screenCoords[0] and [1], so an array shorter
            // than two entries throws.
            TypeJson.Touch -> OnMapClicked(data.userInitiated, data.coords.lat, data.coords.lng,
                    ScreenLocation(data.screenCoords[0], data.screenCoords[1]))
            TypeJson.LongPress -> OnMapLongClicked(data.userInitiated, data.coords.lat, data.coords.lng,
                    ScreenLocation(data.screenCoords[0].toDouble(), data.screenCoords[1].toDouble()))
            // Load and style events carry no payload.
            TypeJson.Load -> MapLoad()
            TypeJson.StyleLoad -> StyleLoaded()
            else -> { None() }
        }
    }
}
