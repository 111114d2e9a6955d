/*
 * Presents a ru.pelraro.maps.data.OrientationSource as a brisarex OrientationSource. activate
 * stores the listener and then subscribes onEvent, which converts each vector with
 * toCommonVector3.
 */
package ru.pelraro.maps.sdk

import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.Vector3
import ru.pelraro.maps.sdk.internal.toCommonVector3

internal class OrientationSourceAdapter(
        private val externalSource: ru.pelraro.maps.data.OrientationSource
) : OrientationSource {

    private var listener: ((Vector3) -> Unit)? = null

    override fun activate(listener: (Vector3) -> Unit) {
        // The listener is stored before subscribing, so a vector delivered during activate already
        // finds it.
        this.listener = listener
        externalSource.activate(::onEvent)
    }

    override fun deactivate() {
        externalSource.deactivate()
    }

    // Converts the SDK vector and hands it to the registered listener, if any
    private fun onEvent(vector: ru.pelraro.maps.data.Vector3) {
        // While listener is null, the vector is dropped rather than delivered.
        listener?.let {
            it(vector.toCommonVector3())
        }
    }

}
