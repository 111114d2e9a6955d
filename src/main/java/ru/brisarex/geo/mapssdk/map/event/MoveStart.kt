/*
 * Move subtype for a starting move; in a when, test for it before any general Move branch.
 */
package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.MapBounds

class MoveStart(
    userInitiated: Boolean,
    lat: Double,
    lon: Double,
    zoom: Double,
    mapBounds: MapBounds,
) : Move(userInitiated, lat, lon, zoom, mapBounds)
