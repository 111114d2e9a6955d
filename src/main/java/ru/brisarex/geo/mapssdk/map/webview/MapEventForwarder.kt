/*
 * Adapts a MapWebViewDelegate into an event function by forwarding each event, unfiltered, to its
 * onMapEvent.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.mapssdk.map.event.MapViewEvent

internal class MapEventForwarder(
    private val delegate: MapWebViewDelegate
) : (MapViewEvent) -> Unit {
    override fun invoke(event: MapViewEvent) {
        delegate.onMapEvent(event)
    }
}
