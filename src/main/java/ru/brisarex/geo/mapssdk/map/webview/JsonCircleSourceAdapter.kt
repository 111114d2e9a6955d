/*
 * Moshi adapter used only to write CircleSource: toJson passes the writer and value to
 * sourceToJson, while fromJson never reads the input and always returns null.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import ru.brisarex.geo.data.layers.CircleSource

internal class JsonCircleSourceAdapter : JsonAdapter<CircleSource>(),
    MapSourceAdapter {

    @FromJson
    override fun fromJson(reader: JsonReader): CircleSource? {
        return null
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value_: CircleSource?) {
        sourceToJson(writer, value_)
    }
}
