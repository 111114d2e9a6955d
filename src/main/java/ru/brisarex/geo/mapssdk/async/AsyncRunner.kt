/*
 * Runs a function in the background and reports its result or exception, with bulk cancellation.
 */
package ru.brisarex.geo.mapssdk.async

interface AsyncRunner {

    fun <T> runAsync(asyncFun: () -> T, onResult: (T) -> Unit, onError: (Exception) -> Unit)

    fun dispose()
}
