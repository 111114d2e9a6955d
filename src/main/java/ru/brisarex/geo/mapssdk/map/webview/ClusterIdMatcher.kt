/*
 * Predicate that is true only when a cluster's id equals the stored id.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.Cluster

internal class ClusterIdMatcher(
    private val id: String
) : (Cluster) -> Boolean {
    override fun invoke(cluster: Cluster): Boolean =
        cluster.id == id
}
