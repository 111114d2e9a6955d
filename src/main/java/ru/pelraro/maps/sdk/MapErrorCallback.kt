/*
 * Lets a callback that takes the brisarex MapError stand in for a function over the pelraro
 * MapError.
 */
package ru.pelraro.maps.sdk

import ru.brisarex.geo.data.MapError
import ru.pelraro.maps.sdk.internal.toCommonMapError

class MapErrorCallback(
    private val callback: (MapError) -> Unit
) : (ru.pelraro.maps.data.MapError) -> Unit {
    override fun invoke(mapError: ru.pelraro.maps.data.MapError) {
        callback.invoke(mapError.toCommonMapError())
    }
}
