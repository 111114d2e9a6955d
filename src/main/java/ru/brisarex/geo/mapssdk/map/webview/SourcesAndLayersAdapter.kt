/*
 * Serializes a list to a JSON string through Moshi's raw List adapter.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.Moshi

class SourcesAndLayersAdapter(private val moshi: Moshi) {

    fun toJson(list: List<Any>): String {
        return moshi.adapter(List::class.java).toJson(list)

    }
}
