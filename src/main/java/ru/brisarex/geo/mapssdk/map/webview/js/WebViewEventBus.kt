/*
 * Receives messages posted from the WebView's JavaScript, parses them with Moshi into JsonEvent
 * and converts them into MapViewEvent values. Each result is assigned to newEvent of BaseEventBus,
 * which starts from None and is given the callback Handler.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import android.os.Handler
import android.webkit.JavascriptInterface

import com.squareup.moshi.JsonAdapter

import ru.brisarex.geo.mapssdk.eventbus.BaseEventBus
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.MapViewEventConverter
import ru.brisarex.geo.mapssdk.map.event.None
import ru.brisarex.geo.mapssdk.map.webview.JsonEvent

/**
 * Шина с событиями, сгенерированными из JS
 * При получении события из WebView оно преобразуется и передаётся в [newEvent]
 */
internal class WebViewEventBus(
    private val jsonConverter: MapViewEventConverter<JsonEvent?>,
    private val adapter: JsonAdapter<JsonEvent>,
    callbackHandler: Handler
) : BaseEventBus<MapViewEvent>(callbackHandler, None()) {

    /**
     * Called from JavaScript, not Kotlin, which is why the unused warning is suppressed; WebView
     * runs such methods on its own background thread.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun postMessage(msg: String) {
        // Malformed JSON makes Moshi throw here; a JSON null becomes a null JsonEvent, which the
        // converter accepts.
        newEvent = jsonConverter.convert(adapter.fromJson(msg))
    }
}
