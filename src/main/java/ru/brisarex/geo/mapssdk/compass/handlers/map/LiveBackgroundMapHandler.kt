/*
 * In live-background mode the compass background follows the map's rotation; every map event other
 * than Rotate is ignored.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.Rotate

internal object LiveBackgroundMapHandler : CompassMapHandler() {

    override fun handleEvent(
        event: MapViewEvent,
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
    ) {
        if (event is Rotate) {
            // The bearing is negated and narrowed to Float: a map bearing of 90.0 turns the
            // background by -90f; nothing happens when viewDelegate is null.
            viewDelegate?.rotateBackground(-event.bearing.toFloat())
        }
    }
}
