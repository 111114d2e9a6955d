/*
 * Adapts a callback on ru.pelraro.maps.data.MapError into a Function1 on the brisarex error type.
 * Each error is converted with toMailMapError before it is delivered.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.MapError
import ru.pelraro.maps.sdk.internal.toMailMapError

internal class MapErrorListenerAdapter(
        private val listener: (MapError) -> Unit
) : Function1<ru.brisarex.geo.data.MapError, Unit> {

    @Suppress("unused")
    fun onMapError(mapError: ru.brisarex.geo.data.MapError) {
        listener(mapError.toMailMapError())
    }

    override fun invoke(mapError: ru.brisarex.geo.data.MapError) {
        onMapError(mapError)
    }
}
