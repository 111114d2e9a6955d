/*
 * Reads and writes JsResultGetCoordinates as a JSON object keyed "lat" and "lng", using Moshi's
 * streaming API. fromJson fills two nullable locals while walking the keys and builds the value
 * only after endObject; toJson writes both keys in that fixed order.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class JsResultGetCoordinatesJsonAdapter(moshi: Moshi) : JsonAdapter<JsResultGetCoordinates>() {
  /**
   * selectName returns 0 for "lat", 1 for "lng" and -1 for any other key, matching the when
   * branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("lat", "lng")

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "latitude")

  override fun fromJson(reader: JsonReader): JsResultGetCoordinates {
    var latitude: Double? = null
    var longitude: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a known key throws instead of being stored, and a repeated key
        // overwrites the earlier value.
        0 -> latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude",
            "lat", reader)
        1 -> longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude",
            "lng", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing key throws here, so {"lat": 1.5, "x": 2} fails on longitude after "x" is skipped.
    return JsResultGetCoordinates(
        latitude = latitude ?: throw Util.missingProperty("latitude", "lat", reader),
        longitude = longitude ?: throw Util.missingProperty("longitude", "lng", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: JsResultGetCoordinates?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lat")
    doubleAdapter.toJson(writer, value_.latitude)
    writer.name("lng")
    doubleAdapter.toJson(writer, value_.longitude)
    writer.endObject()
  }

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("JsResultGetCoordinates").append(')')
    }
}
