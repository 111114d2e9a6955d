/*
 * Runs blocks on one shared background thread and wraps each outcome in a Task. Both task methods
 * create a result provider and build a Task whose cancel action interrupts the future. They then
 * attach the optional finish listener before submitting the work.
 */
package ru.rustore.sdk.executor

import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import ru.rustore.sdk.core.tasks.OnCompleteListener
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.core.tasks.TaskResultProvider

object Executor {
    /**
     * The pool has one worker, so blocks run one at a time in the order they were submitted, and
     * the pool is only created on first use.
     */
    private val threadPool: ScheduledThreadPoolExecutor by lazy { ScheduledThreadPoolExecutor(1) }

    /**
     * Folds both outcomes into one callback, passing null on success and the throwable on failure.
     */
    private fun <R> addOnFinishListener(onFinishBlock: (Throwable?) -> Unit, task: Task<R>) {
        task.addOnCompleteListener(object : OnCompleteListener<R> {
            override fun onFailure(throwable: Throwable) {
                onFinishBlock(throwable)
            }

            override fun onSuccess(result: R) {
                onFinishBlock(null)
            }
        })
    }

    fun <R> execute(command: () -> R): Future<R> = threadPool.submit(command)

    fun <R> executeCallbackTask(
        onFinishBlock: ((Throwable?) -> Unit)? = null,
        block: (TaskResultProvider<R>) -> Unit
    ): Task<R> {
        val provider = TaskResultProvider<R>()

        var future: Future<*>? = null
        // The lambda reads future only when cancel runs, because future is assigned after the
        // block is submitted.
        val task = Task(provider, { future?.cancel(true) })
        onFinishBlock?.let { addOnFinishListener(it, task) }

        future = execute {
            try {
                // Only thrown errors are caught here, so on success the block sets the result
                // through the provider itself.
                block(provider)
            } catch (e: Throwable) {
                provider.setTaskResult(e)
            }
        }

        return task
    }

    fun <R> executeTask(
        onFinishBlock: ((Throwable?) -> Unit)? = null,
        block: () -> R
    ): Task<R> {
        val provider = TaskResultProvider<R>()

        var future: Future<*>? = null
        val task = Task(provider, { future?.cancel(true) })
        onFinishBlock?.let { addOnFinishListener(it, task) }

        future = execute {
            try {
                provider.setTaskResult(block())
            } catch (e: Throwable) {
                provider.setTaskResult(e)
            }
        }

        return task
    }
}
