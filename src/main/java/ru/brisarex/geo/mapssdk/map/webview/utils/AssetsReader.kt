/*
 * Reads a whole asset file through the given Context into a string, and returns an empty string
 * when the Context is null or reading throws.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils

import android.content.Context
import android.util.Log

import java.io.IOException

import ru.brisarex.geo.data.InternalMapError
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher

internal class AssetsReader(
    private val contextWeakReference: Context?,
    private val errorDispatcher: ErrorDispatcher
) {
    fun readFromFile(file: String): String {
        return try {
            val inputStream = contextWeakReference?.assets?.open(file)
                ?: return ""
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            String(buffer)
        } catch (e: IOException) {
            // An IOException is reported to the ErrorDispatcher and logged, then swallowed, so the
            // caller still gets an empty string.
            errorDispatcher.reportError(InternalMapError(e))
            Log.e("AssetsReader failed", e.toString())
            ""
        }
    }
}
