/*
 * Declares the common contract: one event of type T, handled against nullable compass and map view
 * delegates.
 */
package ru.brisarex.geo.mapssdk.compass.handlers

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate

internal interface CompassEventHandler<T> {

    fun handleEvent(
        event: T,
        viewDelegate: CompassViewDelegate?,
        mapViewDelegate: MapViewDelegate?,
    )
}
