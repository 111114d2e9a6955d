package ru.pelraro.maps.data

import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * Sealed, so a when over WebError must cover every subclass declared here.
 */
sealed class WebError : MapError() {
    /**
     * Every field defaults to null, so this can be built with any details missing.
     */
    class WebResourceLoadingError(
        val errorCode: Int? = null,
        val description: String? = null,
        val failingUrl: String? = null
    ) : WebError()

    /**
     * Note: Applications should handle the SSL error appropriately, for example, prompting a user decision or logging
     * the error. Not handling SSL errors can make your app vulnerable to man-in-the-middle attacks
     * */
    class SslError(
        val handler: SslErrorHandler?,
        val error: android.net.http.SslError?,
    ) : WebError()

    class CommonWebError(
        val exception: Exception,
    ) : WebError()

    /**
     * Either message may be null.
     */
    class TooManyRedirects(
        val cancelMsg: Message?,
        val continueMsg: Message?,
    ) : WebError()

    /**
     * Request and response are both nullable and may be absent.
     */
    class HttpError(
        val request: WebResourceRequest?,
        val errorResponse: WebResourceResponse?,
    ) : WebError()
}
