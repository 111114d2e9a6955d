/*
 * Relays reported map errors to one replaceable external listener, delivering each on the
 * handler's thread.
 */
package ru.brisarex.geo.mapssdk.error

import android.os.Handler
import ru.brisarex.geo.data.MapError

internal class ErrorDispatcherImpl(private val callbackHandler: Handler) : ErrorDispatcher {

    private var externalListener: ((MapError) -> Unit)? = null

    override fun reportError(error: MapError) {
        if (externalListener != null) {
            // The listener is read again when the post runs, so the most recently set one receives
            // the error.
            callbackHandler.post { externalListener?.invoke(error) }
        }
    }

    override fun setOuterErrorListener(listener: (MapError) -> Unit) {
        this.externalListener = listener
    }
}
