/*
 * Feeds map locations from a swappable location source into the handler-based event bus. The
 * source is activated when the first subscriber arrives and deactivated when the last one leaves.
 * Each reading sets newEvent, which posts delivery to subscribers.
 */
package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapLocation

/**
 * A [MapLocation] event bus
 * [Handler] argument has to be of the same thread-context as the one internal source uses
 * for callbacks.
 *
 */
internal class LocationEventBus(callbackHandler: Handler) :
    BaseEventBus<MapLocation>(callbackHandler, MapLocation.EMPTY) {

    private var locationSource: LocationSource? = null

    private fun onLocationChanged(event: MapLocation) {
        newEvent = event
    }

    fun setLocationSource(source: LocationSource) {
        // The old source is stopped and the new one started only while someone listens; otherwise
        // the next first subscribe starts it.
        if (hasSubscribers()) {
            locationSource?.deactivate()
            source.activate(::onLocationChanged)
        }
        locationSource = source
    }

    override fun subscribe(onEvent: (MapLocation) -> Unit) {
        if (!hasSubscribers()) {
            locationSource?.activate(::onLocationChanged)
        }
        super.subscribe(onEvent)
    }

    override fun unsubscribe(onEvent: (MapLocation) -> Unit) {
        // An unsubscribe when nobody is counted does nothing, so deactivate is not called twice.
        if (hasSubscribers()) {
            super.unsubscribe(onEvent)
            if (!hasSubscribers()) {
                locationSource?.deactivate()
            }
        }
    }
}
