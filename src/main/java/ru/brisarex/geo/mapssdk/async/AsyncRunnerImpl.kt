/*
 * Submits each function to an executor and posts its result or exception to the handler's thread.
 * There, the callback runs only if the task has not been cancelled. Each task is tracked with its
 * Future so dispose can flag and cancel all of them. Finished entries are trimmed after each
 * callback.
 */
package ru.brisarex.geo.mapssdk.async

import android.os.Handler
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class AsyncRunnerImpl(
    private val executorService: ExecutorService,
    private val callbackHandler: Handler
) : AsyncRunner {
    /**
     * A concurrent set, because runAsync may add entries from any thread while trim and dispose
     * remove them.
     */
    private val disposable: MutableSet<Pair<CancelableTask<*>, Future<*>>> =
        Collections.newSetFromMap(ConcurrentHashMap())

    override fun <T> runAsync(
        asyncFun: () -> T,
        onResult: (T) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val cancelable = CancelableTask(asyncFun, onResult, onError)
        val future = executorService.submit(cancelable)
        disposable.add(cancelable to future)
    }

    override fun dispose() {
        disposable.forEach {
            it.first.isCancelled.set(true)
            // cancel(false) does not interrupt a task that is already running; the flag set above
            // is what suppresses its callbacks.
            it.second.cancel(false)
        }
        disposable.clear()
    }

    // Drops tasks whose futures are already finished or cancelled.
    private fun trim() {
        disposable.removeAll { (_, future) -> future.isDone || future.isCancelled }
    }

    private inner class CancelableTask<T>(
        val task: () -> T,
        val onSuccess: (T) -> Unit,
        val onError: (Exception) -> Unit
    ) : Runnable {
        val isCancelled = AtomicBoolean(false)

        /**
         * Only Exception is caught, so an Error thrown by the task escapes run and no callback is
         * posted.
         */
        override fun run() {
            try {
                val result = task()
                callbackHandler.post {
                    // Checked on the handler thread when the callback runs, so a dispose before
                    // then suppresses the callback even though the task has already finished.
                    if (!isCancelled.get()) {
                        onSuccess(result)
                    }
                    trim()
                }
            } catch (e: Exception) {
                callbackHandler.post {
                    if (!isCancelled.get()) {
                        onError(e)
                    }
                    trim()
                }
            }
        }
    }
}
