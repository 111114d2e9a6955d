/*
 * Forwards only ZoomEnd events to the listener as (zoom, scale); every other MapViewEvent type is
 * dropped without effect.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.ZoomEnd

internal class ZoomChangedListener(private val listener: (Double, Double) -> Unit) : Function1<MapViewEvent, Unit> {
    override fun invoke(mapEvent: MapViewEvent) {
        when (mapEvent) {
            is ZoomEnd -> listener.invoke(mapEvent.zoom, mapEvent.scale)
            else -> {
            }
        }
    }
}
