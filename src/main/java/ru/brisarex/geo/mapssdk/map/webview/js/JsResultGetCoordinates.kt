/*
 * Result of a coordinate query, mapped by Moshi from "lat" and "lng" keys to latitude and
 * longitude.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class JsResultGetCoordinates(
    @Json(name = "lat") val latitude: Double,
    @Json(name = "lng") val longitude: Double
)
