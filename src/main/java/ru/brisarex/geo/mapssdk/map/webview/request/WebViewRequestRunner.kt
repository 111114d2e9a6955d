/*
 * executeRequest copies the request's URL, method and headers, adds the SDK headers, runs the call
 * synchronously and wraps the OkHttp response in a WebResourceResponse; failures go to
 * ErrorDispatcher as a CommonWebError.
 */
package ru.brisarex.geo.mapssdk.map.webview.request

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.brisarex.geo.data.WebError
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.map.webview.header.AdditionalHeadersProvider

/**
 * Loads a web view request through OkHttp, adding the SDK headers. Returns null when the request
 * fails, so the web view loads it itself.
 */
internal class WebViewRequestRunner(
    private val okHttpClient: OkHttpClient,
    private val headersProvider: AdditionalHeadersProvider,
    private val errorDispatcher: ErrorDispatcher,
) {

    fun executeRequest(request: WebResourceRequest): WebResourceResponse? {
        var response: Response? = null
        return try {
            val builder = Request.Builder().url(request.url.toString()).method(request.method, null)
            request.requestHeaders?.forEach { (name, value) -> builder.header(name, value) }
            // SDK headers go on after the request's own, so header() replaces any request header
            // of the same name.
            headersProvider.getHeaders().forEach { (name, value) -> builder.header(name, value) }
            response = okHttpClient.newCall(builder.build()).execute()
            // A response without a body gives null, with no error reported.
            val body = response.body ?: return null
            val contentType = body.contentType()
            // The MIME type keeps only type and subtype, and the charset goes separately:
            // text/html; charset=utf-8 becomes text/html and UTF-8.
            WebResourceResponse(
                contentType?.let { "${it.type}/${it.subtype}" } ?: DEFAULT_MIME_TYPE,
                contentType?.charset()?.name(),
                response.code,
                // The web view rejects an empty reason phrase, which HTTP/2 responses have
                response.message.ifEmpty { DEFAULT_REASON },
                response.headers.toMap(),
                body.byteStream()
            )
        } catch (e: Exception) {
            // Closed only on failure; on success the body stream stays open for the web view to
            // read.
            response?.close()
            errorDispatcher.reportError(WebError.CommonWebError(e))
            null
        }
    }

    companion object {
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"
        private const val DEFAULT_REASON = "OK"
    }
}
