/*
 * Converts JsonEvent to and from a JSON object with ten keys, using Moshi adapters looked up once
 * when the adapter is built. fromJson reads the keys in any order and clears one bit of a mask for
 * each key it sees. When every key was present it calls the primary constructor; otherwise it
 * reflectively calls the Kotlin defaults constructor, so JsonEvent's own defaults fill the gaps.
 * toJson writes all ten keys in a fixed order, and the screenCoords property goes out under the
 * "uiCoords" key it is read from.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class JsonEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<JsonEvent>() {
  /**
   * The position of each name in this list is the index that selectName returns, so the order must
   * match the when branches 0 to 9; index 2, "uiCoords", fills screenCoords.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("bearing", "coords", "uiCoords",
      "type", "userInitiated", "zoom", "markerId", "bounds", "scale", "center")

  /**
   * One adapter is shared by bearing, zoom and scale.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "bearing")

  /**
   * One adapter is shared by coords and center.
   */
  private val coordsAdapter: JsonAdapter<Coords> = moshi.adapter(Coords::class.java, emptySet(),
      "coords")

  /**
   * Uses the boxed Double class so that the array type matches Array<Double>.
   */
  private val arrayOfDoubleAdapter: JsonAdapter<Array<Double>> =
      moshi.adapter(Types.arrayOf(Double::class.javaObjectType), emptySet(), "screenCoords")

  private val typeJsonAdapter: JsonAdapter<TypeJson> = moshi.adapter(TypeJson::class.java,
      emptySet(), "type")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "userInitiated")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "markerId")

  private val mapBoundsAdapter: JsonAdapter<MapBounds> = moshi.adapter(MapBounds::class.java,
      emptySet(), "bounds")

  @Volatile
  private var constructorRef: Constructor<JsonEvent>? = null

  override fun fromJson(reader: JsonReader): JsonEvent? {
    // The 0.0 and false starting values keep the primitive slots non-null for the reflective call,
    // which ignores an absent field's value and uses its default instead.
    var bearing: Double? = 0.0
    var coords: Coords? = null
    var screenCoords: Array<Double>? = null
    var type: TypeJson? = null
    var userInitiated: Boolean? = false
    var zoom: Double? = 0.0
    var markerId: String? = null
    var bounds: MapBounds? = null
    var scale: Double? = 0.0
    var center: Coords? = null
    // All bits start set; bit n stays set while the key at options index n has not been seen.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws a JsonDataException instead of falling back to the
          // default.
          bearing = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearing", "bearing",
              reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          coords = coordsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("coords", "coords",
              reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          screenCoords = arrayOfDoubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("screenCoords",
              "uiCoords", reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          type = typeJsonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          userInitiated = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userInitiated",
              "userInitiated", reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          zoom = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zoom", "zoom", reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          markerId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("markerId", "markerId",
              reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          bounds = mapBoundsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bounds", "bounds",
              reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          scale = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scale", "scale", reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          center = coordsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("center", "center", reader)
          mask0 = mask0 and 0x200.inv()
        }
      }
    }
    reader.endObject()
    // All ten properties were present, so the primary constructor can be used directly.
    return if (mask0 == 0xfffffc00.toInt()) {
      JsonEvent(
          bearing = bearing!!,
          coords = coords!!,
          screenCoords = screenCoords!!,
          type = type!!,
          userInitiated = userInitiated!!,
          zoom = zoom!!,
          markerId = markerId!!,
          bounds = bounds!!,
          scale = scale!!,
          center = center!!
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: JsonEvent::class.java.getDeclaredConstructor(
          Double::class.javaPrimitiveType,
          Coords::class.java,
          Array<Double>::class.java,
          TypeJson::class.java,
          Boolean::class.javaPrimitiveType,
          Double::class.javaPrimitiveType,
          String::class.java,
          MapBounds::class.java,
          Double::class.javaPrimitiveType,
          Coords::class.java,
          Integer.TYPE,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Missing object fields are passed as null. The set mask bits make the constructor use
      // defaults for them, and the trailing null fills the marker slot.
      localConstructor.newInstance(
          bearing,
          coords,
          screenCoords,
          type,
          userInitiated,
          zoom,
          markerId,
          bounds,
          scale,
          center,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws, so callers must wrap the adapter with nullSafe to write nulls; for any
   * other value, all ten keys are written.
   */
  override fun toJson(writer: JsonWriter, value_: JsonEvent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("bearing")
    doubleAdapter.toJson(writer, value_.bearing)
    writer.name("coords")
    coordsAdapter.toJson(writer, value_.coords)
    // Written under the same key that fromJson reads it from, so the output parses back into the
    // same field.
    writer.name("uiCoords")
    arrayOfDoubleAdapter.toJson(writer, value_.screenCoords)
    writer.name("type")
    typeJsonAdapter.toJson(writer, value_.type)
    writer.name("userInitiated")
    booleanAdapter.toJson(writer, value_.userInitiated)
    writer.name("zoom")
    doubleAdapter.toJson(writer, value_.zoom)
    writer.name("markerId")
    stringAdapter.toJson(writer, value_.markerId)
    writer.name("bounds")
    mapBoundsAdapter.toJson(writer, value_.bounds)
    writer.name("scale")
    doubleAdapter.toJson(writer, value_.scale)
    writer.name("center")
    coordsAdapter.toJson(writer, value_.center)
    writer.endObject()
  }

  /**
   * Names the target type as GeneratedJsonAdapter(JsonEvent); 31 is only the starting capacity of
   * the builder.
   */
  override fun toString(): String {
    return buildString(31) {
      append("GeneratedJsonAdapter(").append("JsonEvent").append(')')
    }
  }
}
