/*
 * Feeds magnetometer vectors from a swappable orientation source into the handler-based event bus.
 * The source is active only while subscribers are counted. Each reading reaches
 * onMagnetometerEvent, whose assignment to newEvent posts delivery.
 */
package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import ru.brisarex.geo.data.MagnetometerEvent
import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.Vector3

/**
 * A [MagnetometerEvent] event bus
 * [Handler] argument has to be of the same thread-context as the one internal source uses
 * for callbacks.
 *
 */
internal class OrientationEventBus(callbackHandler: Handler) :
    BaseEventBus<Vector3>(callbackHandler, MagnetometerEvent.EMPTY) {

    private var orientationSource: OrientationSource? = null

    private fun onMagnetometerEvent(event: Vector3) {
        newEvent = event
    }

    fun setOrientationSource(source: OrientationSource) {
        if (hasSubscribers()) {
            orientationSource?.deactivate()
        }
        orientationSource = source
        // With no subscribers the new source is only stored. The first subscribe activates it, and
        // since hasSubscribers also counts pending additions, later subscribes do not activate it
        // again.
        if (hasSubscribers()) {
            orientationSource?.activate(::onMagnetometerEvent)
        }
    }

    override fun subscribe(onEvent: (Vector3) -> Unit) {
        if (!hasSubscribers()) {
            orientationSource?.activate(::onMagnetometerEvent)
        }
        super.subscribe(onEvent)
    }

    override fun unsubscribe(onEvent: (Vector3) -> Unit) {
        if (hasSubscribers()) {
            super.unsubscribe(onEvent)
            // A pending removal already stops counting, so this check sees the last unsubscribe at
            // once and stops the source.
            if (!hasSubscribers()) {
                orientationSource?.deactivate()
            }
        }
    }
}
