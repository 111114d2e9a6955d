/*
 * Predicate that is true only when a layer's layerId equals the stored id.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.layers.Layer

internal class LayerIdMatcher(
    private val layerId: String
) : (Layer) -> Boolean {
    override fun invoke(layer: Layer): Boolean {
        return layer.layerId == layerId
    }
}
