/*
 * Lets a brisarex MapLocation callback serve as a function over pelraro MapLocation, converting
 * each value before forwarding it.
 */
package ru.pelraro.maps.sdk

import ru.brisarex.geo.data.MapLocation
import ru.pelraro.maps.sdk.internal.toCommonMapLocation

class MapLocationCallback(
    private val callback: (MapLocation) -> Unit,
) : (ru.pelraro.maps.data.MapLocation) -> Unit {
    override fun invoke(mapLocation: ru.pelraro.maps.data.MapLocation) {
        callback.invoke(mapLocation.toCommonMapLocation())
    }
}
