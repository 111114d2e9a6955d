/*
 * Turns a Layer into a JSON object holding its id, its source id, its rendering type as a
 * lowercase string, and its paint settings as a nested object. layerToJson calls the stateless
 * companion helpers. propertiesAsMap builds the paint map, where each colour or opacity is either
 * a literal value or a ["get", field] expression that reads the value from the source's feature
 * data. Line layers may also get a dash array and a gradient expression.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.JsonWriter
import java.io.Serializable
import ru.brisarex.geo.data.layers.FillPaintProperties
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.LinePaintProperties
import ru.brisarex.geo.data.layers.PaintColor
import ru.brisarex.geo.data.layers.PaintOpacity
import ru.brisarex.geo.data.layers.PaintProperties
import ru.brisarex.geo.data.layers.RenderingType

internal interface MapLayerAdapter {

    /**
     * A null layer is written as JSON null instead of an object, so the caller's array or field
     * stays well formed.
     */
    fun layerToJson(writer: JsonWriter, value: Layer?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()

        writer.name("id").value(value.layerId)
        writer.name("sourceID").value(value.sourceId)
        writer.name("type").value(toJsType(value.type))
        // jsonValue writes the map as nested JSON (objects, arrays, numbers) rather than as an
        // escaped string.
        writer.name("paint").jsonValue(propertiesAsMap(value.paintProperties))

        writer.endObject()
    }

    companion object {

        /**
         * The when is exhaustive over RenderingType, so adding a rendering type fails to compile
         * until it is mapped here.
         */
        fun toJsType(type: RenderingType): String = when (type) {
            RenderingType.Fill -> "fill"
            RenderingType.Line -> "line"
        }

        fun propertiesAsMap(properties: PaintProperties): Map<String, Any> {
            return when (properties) {
                is FillPaintProperties -> {
                    // A CustomColor or CustomOpacity is written as its literal value, and any
                    // other value is cast to the source variant. A SourceColor with colorField
                    // "tint" becomes ["get", "tint"].
                    mapOf(
                        "fill-color" to when (properties.fillColor) {
                            is PaintColor.CustomColor -> (properties.fillColor as PaintColor.CustomColor).color
                            else -> arrayListOf("get", (properties.fillColor as PaintColor.SourceColor).colorField)
                        },
                        "fill-opacity" to when (properties.fillOpacity) {
                            is PaintOpacity.CustomOpacity -> (properties.fillOpacity as PaintOpacity.CustomOpacity).opacity
                            else -> arrayListOf("get", (properties.fillOpacity as PaintOpacity.SourceOpacity).opacityField)
                        },
                    )
                }

                is LinePaintProperties -> {
                    // The map is mutable so that the optional dash array and gradient keys can be
                    // added in apply below.
                    mutableMapOf<String, Any>(
                        "line-color" to when (properties.lineColor) {
                            is PaintColor.CustomColor -> (properties.lineColor as PaintColor.CustomColor).color
                            else -> arrayListOf("get", (properties.lineColor as PaintColor.SourceColor).colorField)
                        },
                        "line-width" to properties.lineWidth,
                        "line-opacity" to when (properties.lineOpacity) {
                            is PaintOpacity.CustomOpacity -> (properties.lineOpacity as PaintOpacity.CustomOpacity).opacity
                            else -> arrayListOf("get", (properties.lineOpacity as PaintOpacity.SourceOpacity).opacityField)
                        },
                    ).apply {
                        // The dash array is written only when both lengths are positive: (4f, 2f)
                        // gives [4.0, 2.0], while (0f, 2f) leaves the key out.
                        if (properties.lineDasharray.first > 0f && properties.lineDasharray.second > 0f) {
                            put("line-dasharray", arrayListOf(properties.lineDasharray.first, properties.lineDasharray.second))
                        }
                        // With no gradient the line-gradient key is omitted and only line-color
                        // applies.
                        properties.lineGradient?.let { gradient ->
                            // Builds ["interpolate", ["linear"], ["line-progress"], offset1, color1, offset2, color2, ...]
                            val data = gradient.stops.map { arrayListOf<Any>(it.offset, it.color) }
                            val interpolate =
                                arrayListOf<Serializable>("interpolate", arrayListOf("linear"), arrayListOf("line-progress"))
                            // flatten splices each [offset, color] pair into the list, so two
                            // stops give 3 + 4 = 7 elements.
                            val gradientJsonArray = (interpolate + data.flatten())
                            put("line-gradient", gradientJsonArray as ArrayList<Serializable>)
                        }
                    }
                }
            }
        }
    }
}
