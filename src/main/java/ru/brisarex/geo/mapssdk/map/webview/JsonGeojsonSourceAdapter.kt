/*
 * Serializes a GeojsonSource by handing the writer and value to the shared sourceToJson helper.
 * The @FromJson and @ToJson annotations also let Moshi register these methods.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import ru.brisarex.geo.data.layers.GeojsonSource

internal class JsonGeojsonSourceAdapter : JsonAdapter<GeojsonSource>(), MapSourceAdapter {

    @FromJson
    override fun fromJson(reader: JsonReader): GeojsonSource? = null

    @ToJson
    override fun toJson(writer: JsonWriter, value: GeojsonSource?) {
        sourceToJson(writer, value)
    }
}
