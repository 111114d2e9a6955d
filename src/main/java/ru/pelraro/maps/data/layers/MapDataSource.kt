/*
 * Sealed base for map data sources; each subclass must provide an id.
 */
package ru.pelraro.maps.data.layers

sealed class MapDataSource {
    abstract val id: String
}
