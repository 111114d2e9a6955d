/*
 * A map data source that carries raw GeoJSON bytes and compares the array by content rather than
 * by reference.
 */
package ru.brisarex.geo.data.layers

data class GeojsonSource(
        override val id: String,
        val geojsonData: ByteArray,
        val lineMetrics: Boolean
) : MapDataSource() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GeojsonSource

        if (id != other.id) return false
        if (!geojsonData.contentEquals(other.geojsonData)) return false
        if (lineMetrics != other.lineMetrics) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Only the id and the array contents feed the hash; leaving out lineMetrics still gives
        // equal objects equal hashes.
        result = 31 * result + geojsonData.contentHashCode()
        return result
    }
}
