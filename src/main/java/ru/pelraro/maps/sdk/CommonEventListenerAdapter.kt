/*
 * Adapts a callback on ru.pelraro.maps.data.MapCommonEvent into a Function1 on the ru.brisarex.geo
 * event type, converting each event with toMailMapCommonEvent before handing it on.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.data.MapCommonEvent
import ru.pelraro.maps.sdk.internal.toMailMapCommonEvent

internal class CommonEventListenerAdapter(
        private val listener: (MapCommonEvent) -> Unit
) : Function1<ru.brisarex.geo.data.MapCommonEvent, Unit> {

    @Suppress("unused")
    fun onCommonEvent(mapCommonEvent: ru.brisarex.geo.data.MapCommonEvent) {
        listener(mapCommonEvent.toMailMapCommonEvent())
    }

    override fun invoke(mapCommonEvent: ru.brisarex.geo.data.MapCommonEvent) {
        onCommonEvent(mapCommonEvent)
    }

}
