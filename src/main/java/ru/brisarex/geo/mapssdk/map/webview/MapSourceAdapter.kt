/*
 * Writes a MapDataSource as {"id": ..., "type": {...}}, where the inner object holds one key
 * picked by the source's subtype: circle geometry, GeoJSON text or an encoded polyline string. A
 * null source is written as JSON null.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonWriter
import ru.brisarex.geo.data.layers.CircleSource
import ru.brisarex.geo.data.layers.GeojsonSource
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.data.layers.PolylineSource

internal interface MapSourceAdapter {

    fun sourceToJson(writer: JsonWriter, value: MapDataSource?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("id").value(value.id)
        // "type" holds a nested object rather than a string, and that object is closed by the
        // first endObject after the when.
        writer.name("type")
        writer.beginObject()
        when (value) {
            is CircleSource -> {
                // The same values AddCircleSource sends: the center as [longitude, latitude].
                writer.name("circle").beginObject()
                writer.name("center").beginArray()
                    .value(value.center.longitude).value(value.center.latitude).endArray()
                writer.name("radius").value(value.radius)
                // steps is widened to Long for the JsonWriter numeric overload.
                writer.name("steps").value(value.steps.toLong())
                writer.endObject()
            }
            is GeojsonSource -> {
                // The GeoJSON bytes are decoded as UTF-8 and sent as one string value, not as
                // nested JSON.
                writer.name("geoJSON").value(value.geojsonData.decodeToString())
            }
            is PolylineSource -> {
                writer.name("encodedString").value(value.polylineData)
            }
        }
        // Closes the "type" object, and the next call closes the outer source object.
        writer.endObject()
        writer.endObject()
    }
}
