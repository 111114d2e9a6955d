/*
 * Sealed base for map data sources, where every subclass must supply a string id.
 */
package ru.brisarex.geo.data.layers

sealed class MapDataSource {
    abstract val id: String
}
