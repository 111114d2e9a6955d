/*
 * Converts a marker object to and from a seven-field JSON object with Moshi. The delegate String,
 * String-array and Int adapters are fetched once at construction and shared across fields.
 * fromJson collects each known key into a nullable local, skipping unknown keys. It then builds
 * the marker only if all seven were seen. toJson always writes all seven fields, in the same order
 * as the option list.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class JsonMarkerJsonAdapter(moshi: Moshi) : JsonAdapter<JsonMarker>() {
    /**
     * The order here is the contract with fromJson: selectName returns the index into this list,
     * so 0 is id, 2 is coords and 6 is offsetY in the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "image", "coords", "width",
            "height", "offsetX", "offsetY")

    /**
     * Shared by the id and image fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
            String::class.java, emptySet(), "id")

    private val arrayOfStringAdapter: JsonAdapter<Array<String>> =
            moshi.adapter(Types.arrayOf(String::class.java), emptySet(), "coords")

    /**
     * Shared by width, height, offsetX and offsetY; none of them may be JSON null.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "width")

    override fun fromJson(reader: JsonReader): JsonMarker {
        var id: String? = null
        var image: String? = null
        var coords: Array<String>? = null
        var width: Int? = null
        var height: Int? = null
        var offsetX: Int? = null
        var offsetY: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A key present with a null value fails here at once, while a key that never
                // appears is only caught after the object ends.
                0 -> id = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> image = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("image", "image", reader)
                2 -> coords = arrayOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("coords", "coords", reader)

                3 -> width = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("width", "width", reader)

                4 -> height = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("height", "height", reader)

                5 -> offsetX = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("offsetX", "offsetX", reader)

                6 -> {
                    offsetY = intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("offsetY", "offsetY", reader)
                }
            }
        }
        reader.endObject()
        // Every field must have been seen; the checks run in declaration order, so for
        // {"id":"a","image":"b"} the reported missing property is coords.
        return JsonMarker(id
                    ?: throw Util.missingProperty("id", "id", reader), image
                ?: throw Util.missingProperty("image", "image", reader), coords
                ?: throw Util.missingProperty("coords", "coords", reader), width
                ?: throw Util.missingProperty("width", "width", reader), height
                ?: throw Util.missingProperty("height", "height", reader), offsetX
                ?: throw Util.missingProperty("offsetX", "offsetX", reader), offsetY
                ?: throw Util.missingProperty("offsetY", "offsetY", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: JsonMarker?) {
        // Null markers are rejected; callers needing null output must use nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("image")
        stringAdapter.toJson(writer, value.image)
        writer.name("coords")
        arrayOfStringAdapter.toJson(writer, value.coords)
        writer.name("width")
        intAdapter.toJson(writer, value.width)
        writer.name("height")
        intAdapter.toJson(writer, value.height)
        writer.name("offsetX")
        intAdapter.toJson(writer, value.offsetX)
        writer.name("offsetY")
        intAdapter.toJson(writer, value.offsetY)
        writer.endObject()
    }

    /**
     * Capacity 32 matches the length of the resulting text.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("JsonMarker").append(')')
    }
}
