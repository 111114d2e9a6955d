/*
 * A bounding box as two corners, keyed _sw and _ne in JSON, each defaulting to an empty Coords.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MapBounds(
        @Json(name = "_sw") val southwest: Coords = Coords(),
        @Json(name = "_ne") val northeast: Coords = Coords()
)
