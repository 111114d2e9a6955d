/*
 * Gives polyline sources a write-only Moshi adapter: reading yields nothing, and writing hands the
 * value to sourceToJson.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.data.layers.PolylineSource

class JsonPolylineSourceAdapter : JsonAdapter<PolylineSource>(), MapSourceAdapter {
    /**
     * Ignores the reader entirely and returns null, so no tokens are consumed.
     */
    @FromJson
    override fun fromJson(reader: JsonReader): PolylineSource? = null

    /**
     * The value is widened to the nullable MapDataSource type before being passed on.
     */
    @ToJson
    override fun toJson(writer: JsonWriter, value: PolylineSource?) = sourceToJson(writer, value as MapDataSource?)
}
