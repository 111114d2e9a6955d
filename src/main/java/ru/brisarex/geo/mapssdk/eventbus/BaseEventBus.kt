package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.Delegates

/**
 * Use this implementation to pass any event-data within [callbackHandler]'s thread messageQueue.
 * The [Handler]'s looper-thread messages will be cleared automatically when there is no more subscribers.
 *
 * Set the [newEvent] property to send event broadcast.
 *
 * [subscribe]s may occur on the other threads, not only handler's.
 * [unsubscribe]s could be invoked from subscribe's [onEvent]'s callback (even if it didn't added)
 * So we need to keep collections synchronized & additional buffer for subscriptions during [onEvent] callback
 * for iterating in thread-safe-manner.
 */
abstract class BaseEventBus<T>(
    private val callbackHandler: Handler,
    initialEventState: T
) : EventBus<T> {

    /**
     * Changed only inside the posted runnable, on the handler thread; other threads go through the
     * pending sets below.
     */
    private val subscribers = mutableSetOf<(T) -> Unit>()
    /**
     * Pending changes from any thread, applied at the next delivery. Removals run before
     * additions, so a callback both unsubscribed and re-subscribed stays subscribed.
     */
    private val subscribersToRemove = Collections.newSetFromMap(ConcurrentHashMap<(T) -> Unit, Boolean>())
    private val subscribersToAdd = Collections.newSetFromMap(ConcurrentHashMap<(T) -> Unit, Boolean>())
    private val runnableList = Collections.synchronizedList(mutableListOf<Runnable>())

    /**
     * Each assignment posts its own runnable capturing that value, so every event is delivered in
     * order and none are merged.
     */
    protected var newEvent: T by Delegates.observable(initialEventState) { _, _, event ->
        val runnable = object : Runnable {
            override fun run() {
                removeOldSubscribers()
                addNewSubscribers()
                subscribers.forEach { it.invoke(event) }
                // Self-removal keeps runnableList limited to deliveries still queued.
                runnableList.remove(this)
            }
        }
        runnableList.add(runnable)
        callbackHandler.post(runnable)
    }

    private fun addNewSubscribers() {
        if (subscribersToAdd.isNotEmpty()) {
            subscribers.addAll(subscribersToAdd)
            subscribersToAdd.clear()
        }
    }

    private fun removeOldSubscribers() {
        if (subscribersToRemove.isNotEmpty()) {
            subscribers.removeAll(subscribersToRemove)
            subscribersToRemove.clear()
            if (!hasSubscribers()) {
                // With no one left, queued deliveries are cancelled so stale events are not
                // dispatched later.
                runnableList.forEach { callbackHandler.removeCallbacks(it) }
                runnableList.clear()
            }
        }
    }

    /**
     * A subscriber whose removal is still pending no longer counts, so the last unsubscribe is
     * seen at once.
     */
    protected fun hasSubscribers() =
        subscribers.any { it !in subscribersToRemove } || subscribersToAdd.isNotEmpty()

    override fun subscribe(onEvent: (T) -> Unit) {
        subscribersToAdd.add(onEvent)
    }

    override fun unsubscribe(onEvent: (T) -> Unit) {
        // A subscribe not yet applied is dropped, so it is not added back after this removal.
        subscribersToAdd.remove(onEvent)
        subscribersToRemove.add(onEvent)
    }
}
