/*
 * Serializes a string-keyed property map to a JSON string through a raw Map adapter looked up on
 * each call.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.Moshi

class JsonPropertiesMapAdapter(private val moshi: Moshi) {
    fun toJson(map: Map<String, Any?>): String {
        val adapter = moshi.adapter(Map::class.java)
        return adapter.toJson(map)
    }
}
