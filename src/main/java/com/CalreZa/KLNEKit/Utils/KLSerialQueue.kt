package com.CalreZa.KLNEKit.Utils

import java.io.Closeable
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Serial executor backed by a single worker thread. Provides dispatch
 * ([dispatch]) and synchronous ([sync]) execution analogous to GCD's
 * dispatch_queue_t. Tasks dispatched after [close] are dropped.
 *
 * @param name Prefix used for worker thread names.
 */
class KLSerialQueue(name: String) : Closeable {

    // Core pool size 0 lets the single worker thread exit after
    // [IDLE_KEEP_ALIVE_SECONDS] of idle time.
    private val threadRef = AtomicReference<Thread?>()
    /**
     * A maximum of one thread and an unbounded queue give strict submission order. After an idle
     * exit, a fresh worker is created for the next task.
     */
    private val executor: ExecutorService = ThreadPoolExecutor(
        0,
        1,
        IDLE_KEEP_ALIVE_SECONDS,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        NamedThreadFactory(name, threadRef)
    )

    override fun close() {
        executor.shutdownNow().forEach { (it as? Future<*>)?.cancel(false) }
    }

    /**
     * Submits [block] for asynchronous execution on this queue.
     *
     * Tasks submitted after [close] return without running.
     */
    fun dispatch(block: () -> Unit) {
        try {
            executor.execute { block.invoke() }
        } catch (_: RejectedExecutionException) {
            // Queue has been closed. Pending work is discarded intentionally.
        }
    }

    /**
     * Stops accepting new tasks. Currently queued work may complete.
     */
    fun shutdown() {
        executor.shutdown()
    }

    /**
     * Runs [block] on this queue and returns its result.
     *
     * If already executing on this queue's thread, runs [block] in place to avoid deadlock.
     *
     * After the queue has been closed, runs [block] on the caller's thread.
     */
    fun <T> sync(block: () -> T): T {
        // threadRef holds the latest worker. A nested sync from it runs inline, because waiting on
        // the single busy worker would never finish.
        if (Thread.currentThread() == threadRef.get()) {
            return block.invoke()
        }
        val future = try {
            executor.submit(Callable { block.invoke() })
        } catch (_: RejectedExecutionException) {
            // Runs inline once the queue is shut down or closed.
            return block.invoke()
        }
        // Rethrows the block's exception wrapped in ExecutionException, and throws
        // InterruptedException if the caller is interrupted.
        return future.get()
    }

    class NamedThreadFactory(
        private val name: String,
        private val threadRef: AtomicReference<Thread?>
    ) : ThreadFactory {

        override fun newThread(runnable: Runnable): Thread {
            val thread =
                Thread(runnable, "$name-${counter.incrementAndGet()}")
            // Daemon, so an idle queue does not keep the JVM alive.
            thread.isDaemon = true
            threadRef.set(thread)
            return thread
        }

        private companion object {
            /**
             * One counter is shared by every factory, so thread numbers are unique across all
             * queues, not per queue.
             */
            val counter =
                AtomicInteger()
        }
    }

    private companion object {
        /**
         * GCD-style idle exit: the worker thread is allowed to terminate after this much idle time.
         */
        const val IDLE_KEEP_ALIVE_SECONDS: Long = 10L
    }
}
