/*
 * Routes every OkHttp logging-interceptor line into the wrapped Logger at verbose level.
 */
package ru.brisarex.geo.mapssdk.logger

import okhttp3.logging.HttpLoggingInterceptor

class OkHttpLogger(private val logger: Logger) : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        logger.logV(message)
    }
}
