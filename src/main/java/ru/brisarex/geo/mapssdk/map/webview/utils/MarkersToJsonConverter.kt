/*
 * Turns marker entities into a Base64-encoded JSON array for the web map. Each marker's image
 * source becomes a MapMarker through MarkerImageToMapMarkerConverter. Its bitmap is then
 * registered with the given SchemeHandler, and the index that handler returns replaces the image
 * in the JSON. The JSON therefore refers to images only through indices issued by that handler.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils

import android.util.Base64

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.lang.reflect.Type

import ru.brisarex.geo.data.BitmapSrc
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.PresetSrc
import ru.brisarex.geo.data.ResourceSrc
import ru.brisarex.geo.mapssdk.map.webview.JsonMarker
import ru.brisarex.geo.mapssdk.map.webview.SchemeHandler
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageToMapMarkerConverter

class MarkersToJsonConverter(
    private val moshi: Moshi,
    private val imageConverter: MarkerImageToMapMarkerConverter
) {
    @OptIn(ExperimentalStdlibApi::class)
    fun convert(markers: List<MarkerEntity>, schemeHandler: SchemeHandler): String {
        val type: Type = Types.newParameterizedType(MutableList::class.java, JsonMarker::class.java)
        val markerAdapter: JsonAdapter<List<JsonMarker>> = moshi.adapter(type)

        // Markers are handled in list order, so addMarker runs once per marker in that same order.
        val jsonMarkers = markers.map { userMarker ->
            val mapMarker = when(val imageSrc = userMarker.imageSrc) {
                is ResourceSrc -> imageConverter.convert(
                    imageSrc.resId, userMarker.id, userMarker.alignment
                )
                is BitmapSrc -> imageConverter.convert(
                    imageSrc.bitmap, userMarker.id, userMarker.alignment
                )
                is PresetSrc -> imageConverter.convert(
                    imageSrc.image, userMarker.id, userMarker.alignment
                )
            }

            val index = schemeHandler.addMarker(mapMarker.id, mapMarker.image)

            JsonMarker(
                id = mapMarker.id,
                image = index.toString(),
                coords = arrayOf(
                    userMarker.coordinates.longitude.toString(),
                    userMarker.coordinates.latitude.toString()
                ),
                width = mapMarker.width,
                height = mapMarker.height,
                offsetX = mapMarker.alignment._offsetX,
                offsetY = mapMarker.alignment._offsetY
            )
        }
        // The JSON text is encoded to UTF-8 bytes and then to Base64 without line breaks. An empty
        // list yields the encoding of "[]".
        return markerAdapter.toJson(jsonMarkers).let {
            Base64.encodeToString(it.encodeToByteArray(), Base64.NO_WRAP)
        }
    }
}
