/*
 * Ignores the string result it receives and reports the stored MapDataSource, unchanged, to the
 * listener.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.layers.MapDataSource

internal class SourceAddedCallbackA(
    private val onSourceAdded: (MapDataSource) -> Unit,
    private val mapDataSource: MapDataSource
) : (String) -> Unit {
    override fun invoke(result: String) = onSourceAdded.invoke(mapDataSource)
}
