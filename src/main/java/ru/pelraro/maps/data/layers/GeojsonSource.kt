/*
 * Carries raw GeoJSON bytes as a map data source, with equality and hashing based on the byte
 * contents rather than the array reference.
 */
package ru.pelraro.maps.data.layers

data class GeojsonSource(
    override val id: String,
    val geojsonData: ByteArray,
    val lineMetrics: Boolean = false
) : MapDataSource() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GeojsonSource

        if (id != other.id) return false
        // contentEquals compares the bytes; the default data-class equals compares array
        // references, so two sources with identical bytes would count as unequal.
        if (!geojsonData.contentEquals(other.geojsonData)) return false
        if (lineMetrics != other.lineMetrics) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // contentHashCode keeps hashing consistent with equals, so equal sources land in the same
        // hash bucket.
        result = 31 * result + geojsonData.contentHashCode()
        result = 31 * result + lineMetrics.hashCode()
        return result
    }
}
