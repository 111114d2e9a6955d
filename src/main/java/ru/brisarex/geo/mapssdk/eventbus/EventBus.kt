package ru.brisarex.geo.mapssdk.eventbus

/**
 * A [T]-event publish-subscribe model via callback broadcast.
 * If an implementation uses machine threads, it should make it clear.
 * Due to the current Android realities - [Handler] thread is recommended as a
 * default one for all callbacks
 *
 */
interface EventBus<T> {

    /**
     * @param onEvent event broadcast
     */
    fun subscribe(onEvent: (T) -> Unit)

    /**
     * @param onEvent a callback which has been added before for this channel
     */
    fun unsubscribe(onEvent: (T) -> Unit)
}
