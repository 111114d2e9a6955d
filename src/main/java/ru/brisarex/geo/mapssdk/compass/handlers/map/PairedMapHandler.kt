/*
 * In paired mode the arrow and background move together: user-driven rotations turn both by the
 * same negated bearing, and any other map event snaps the arrow back onto the background.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.Rotate

internal object PairedMapHandler : CompassMapHandler() {

    override fun handleEvent(
        event: MapViewEvent,
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
    ) {
        // A Rotate with userInitiated false falls to the else branch like any other event.
        if (event is Rotate && event.userInitiated) {
            viewDelegate?.rotateBackground(-event.bearing.toFloat())
            viewDelegate?.rotateArrow(-event.bearing.toFloat())
        } else {
            viewDelegate?.rotateArrowToBackground()
        }
    }
}
