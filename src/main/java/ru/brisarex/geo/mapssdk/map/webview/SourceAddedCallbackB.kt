/*
 * Discards the incoming string result and passes the MapDataSource captured at construction to the
 * listener.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.layers.MapDataSource

internal class SourceAddedCallbackB(
    private val onSourceAdded: (MapDataSource) -> Unit,
    private val mapDataSource: MapDataSource
) : (String) -> Unit {
    override fun invoke(result: String) = onSourceAdded.invoke(mapDataSource)
}
