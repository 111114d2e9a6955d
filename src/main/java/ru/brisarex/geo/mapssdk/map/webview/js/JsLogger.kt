/*
 * Bridge exposed to WebView JavaScript; each string passed to postMessage goes to logger.log.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import android.webkit.JavascriptInterface
import ru.brisarex.geo.mapssdk.logger.Logger

internal class JsLogger(private val logger: Logger) {
    @JavascriptInterface
    fun postMessage(msg: String) {
        logger.log(msg)
    }
}
