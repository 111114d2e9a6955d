/*
 * Serializes a LineLayer by handing the writer and value to the shared layerToJson helper. The
 * @FromJson and @ToJson annotations also let Moshi register these methods.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import ru.brisarex.geo.data.layers.LineLayer

internal class JsonLineLayerAdapter : JsonAdapter<LineLayer>(), MapLayerAdapter {

    @FromJson
    override fun fromJson(reader: JsonReader): LineLayer? = null

    @ToJson
    override fun toJson(writer: JsonWriter, value: LineLayer?) {
        layerToJson(writer, value)
    }
}
