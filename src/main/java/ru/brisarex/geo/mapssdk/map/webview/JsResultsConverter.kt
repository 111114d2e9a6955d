package ru.brisarex.geo.mapssdk.map.webview

import com.squareup.moshi.Moshi
import ru.brisarex.geo.mapssdk.map.webview.js.JsResultGetCoordinates
import ru.brisarex.geo.mapssdk.map.webview.js.JsResultScreenLocation

/**
 * Utility class is used to convert result of different js calls into
 * known data types
 */
internal class JsResultsConverter constructor(
    private val moshi: Moshi
) {

    /**
     * The adapter is looked up on each call; a JSON null literal yields null, and malformed input
     * throws.
     */
    fun convertToJsResultGetCoordinates(json: String): JsResultGetCoordinates? {
        return moshi.adapter<JsResultGetCoordinates>(JsResultGetCoordinates::class.java)
            .fromJson(json)
    }

    fun convertToJsResultScreenLocation(json: String): JsResultScreenLocation? {
        return moshi.adapter<JsResultScreenLocation>(JsResultScreenLocation::class.java)
            .fromJson(json)
    }
}
