package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Reads and writes MapBounds JSON, tracking which corners were present so that missing ones fall
 * back to the data class defaults. When both corners appear, the primary constructor is called
 * directly. Otherwise a Kotlin default-arguments constructor is found by reflection once, cached
 * and invoked with a bit mask naming the absent fields. Writing always emits both corners.
 */
class MapBoundsJsonAdapter(moshi: Moshi) : JsonAdapter<MapBounds>() {
    /**
     * Index 0 is _sw (southwest), index 1 is _ne (northeast).
     */
    private val options: JsonReader.Options = JsonReader.Options.of("_sw", "_ne")

    private val coordsAdapter: JsonAdapter<Coords> = moshi.adapter(Coords::class.java, emptySet(),
            "southwest")

    /**
     * Cached reflective constructor; volatile so other threads see it, and a race at worst looks
     * it up twice.
     */
    @Volatile
    private var constructorRef: Constructor<MapBounds>? = null

    override fun fromJson(reader: JsonReader): MapBounds {
        var southwest: Coords? = null
        var northeast: Coords? = null
        // Starts with all bits set; reading southwest clears bit 0 and northeast clears bit 1, and
        // a bit still set tells the defaults constructor to use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    southwest = coordsAdapter.fromJson(reader)
                    if (southwest == null) {
                        throw Util.unexpectedNull("southwest", "_sw", reader)
                    }
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    northeast = coordsAdapter.fromJson(reader)
                    if (northeast == null) {
                        throw Util.unexpectedNull("northeast", "_ne", reader)
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // Both bits cleared gives 0xfffffffc, and a bit is cleared only after a non-null read, so
        // the !! assertions hold.
        if (mask0 == 0xfffffffc.toInt()) {
            return MapBounds(
                    southwest!!,
                    northeast!!
            )
        } else {
            // At least one corner is missing, e.g. only _sw read leaves mask 0xfffffffe, so bit 1
            // makes northeast default to Coords().
            val localConstructor = this.constructorRef ?:
                    MapBounds::class.java.getDeclaredConstructor(Coords::class.java,
                            Coords::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                            this.constructorRef = it
                    }
            // Missing corners are passed as null and ignored by the constructor because their mask
            // bit is set.
            return localConstructor.newInstance(
                    southwest,
                    northeast,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: MapBounds?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("_sw")
        coordsAdapter.toJson(writer, value.southwest)
        writer.name("_ne")
        coordsAdapter.toJson(writer, value.northeast)
        writer.endObject()
    }

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("MapBounds").append(')')
    }
}
