/*
 * Narrows the shared handler contract to map view events for the three compass modes; sealed, so
 * its subclasses must sit in this package and module.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.handlers.CompassEventHandler
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent

internal sealed class CompassMapHandler : CompassEventHandler<MapViewEvent> {

    abstract override fun handleEvent(
        event: MapViewEvent,
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
    )
}
