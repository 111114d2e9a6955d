/*
 * Move subtype for a finished move; an `is Move` check matches it too.
 */
package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.MapBounds

class MoveEnd(
    userInitiated: Boolean,
    lat: Double,
    lon: Double,
    zoom: Double,
    mapBounds: MapBounds,
) : Move(userInitiated, lat, lon, zoom, mapBounds)
