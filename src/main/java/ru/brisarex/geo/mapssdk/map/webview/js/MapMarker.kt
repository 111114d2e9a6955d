/*
 * Marker description pairing an id and a Bitmap image with its display width, height and
 * alignment.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import android.graphics.Bitmap
import ru.brisarex.geo.data.ImageAlignment

data class MapMarker(
    val id: String,
    val width: Int,
    val height: Int,
    val alignment: ImageAlignment,
    val image: Bitmap
)
