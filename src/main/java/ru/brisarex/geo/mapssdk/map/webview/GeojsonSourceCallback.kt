/*
 * Rebuilds a data source as a GeojsonSource from a string result and hands the new source to a
 * listener.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.layers.GeojsonSource
import ru.brisarex.geo.data.layers.MapDataSource

internal class GeojsonSourceCallback(
    private val mapDataSource: MapDataSource,
    private val onSourceAdded: (MapDataSource) -> Unit
) : (String) -> Unit {
    override fun invoke(data: String) {
        // Keeps the original id, stores the string as UTF-8 bytes via toByteArray, and always
        // passes false as the third argument.
        val updatedSource = GeojsonSource(
            mapDataSource.id,
            data.toByteArray(),
            false
        )
        onSourceAdded.invoke(updatedSource)
    }
}
