/*
 * Reads and writes Coords as a JSON object with "lat" and "lng" numbers, both through one shared
 * Double adapter. fromJson matches each name against options by index, skips unknown names with
 * their values, and records which fields appeared in a bit mask. toJson always writes both fields,
 * lat first.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CoordsJsonAdapter(moshi: Moshi) : JsonAdapter<Coords>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("lat", "lng")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "lat")

    @Volatile
    private var constructorRef: Constructor<Coords>? = null

    override fun fromJson(reader: JsonReader): Coords {
        var lat = 0.0
        var lng = 0.0
        // Bit is cleared for every property that was present in the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws rather than falling back to the 0.0 default.
                    lat = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("lat", "lat", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    lng = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("lng", "lng", reader)
                    mask = mask and 2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 with bits 0 and 1 cleared is -4 (binary ...11100), so this branch runs only when both
        // fields were read.
        if (mask == -4) {
            return Coords(
                lat = lat,
                lng = lng
            )
        }
        // Some properties are missing: use the synthetic defaults constructor
        val localConstructor = this.constructorRef ?: Coords::class.java.getDeclaredConstructor(
            Double::class.javaPrimitiveType,
            Double::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
        // Still-set bits tell the synthetic constructor which parameters take their defaults. With
        // only lng present, mask is -3 (bit 0 still set), so lat becomes 0.0.
        return localConstructor.newInstance(lat, lng, mask, null)
    }

    override fun toJson(writer: JsonWriter, value_: Coords?) {
        // Nullable values must go through nullSafe(), which handles null before this adapter is
        // reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Coords)"
    }
}
