/*
 * Shared source callback that accepts a MapDataSource and does nothing with it.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.layers.MapDataSource

internal object NoOpMapDataSourceCallback : (MapDataSource) -> Unit {
    override fun invoke(source: MapDataSource) = Unit
}
