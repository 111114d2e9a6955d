package ru.brisarex.geo.mapssdk.logger

import android.content.Context
import timber.log.Timber

/**
 * Logs through Timber under the app's package name; nothing is printed unless the app plants a
 * tree.
 */
class TimberLogger(context: Context) : Logger {

    private val tag: String = context.packageName

    override fun log(message: String) {
        Timber.tag(tag).d(message)
    }

    override fun log(message: String, vararg args: Any) {
        Timber.tag(tag).d(message, *args)
    }

    override fun logE(message: String) {
        Timber.tag(tag).e(message)
    }

    override fun logE(message: String, vararg args: Any) {
        Timber.tag(tag).e(message, *args)
    }

    override fun logV(message: String) {
        Timber.tag(tag).v(message)
    }

    override fun logV(message: String, vararg args: Any) {
        Timber.tag(tag).v(message, *args)
    }
}
