/*
 * Predicate that is true only when a data source's id equals the stored sourceId.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.layers.MapDataSource

internal class SourceIdMatcher(
    private val sourceId: String
) : (MapDataSource) -> Boolean {
    override fun invoke(source: MapDataSource): Boolean {
        return source.id == sourceId
    }
}
