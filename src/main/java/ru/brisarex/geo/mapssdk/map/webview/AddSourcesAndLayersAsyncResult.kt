/*
 * Holds two strings, sources and layers, as one returned value.
 */
package ru.brisarex.geo.mapssdk.map.webview

data class AddSourcesAndLayersAsyncResult(
    val sources: String,
    val layers: String
)
