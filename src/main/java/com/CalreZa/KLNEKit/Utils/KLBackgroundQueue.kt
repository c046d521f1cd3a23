/*
 * Runs blocks asynchronously on a shared cached thread pool, whose daemon threads do not keep the
 * JVM alive.
 */
package com.CalreZa.KLNEKit.Utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object KLBackgroundQueue {
    // Daemon threads, numbered in creation order
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        val thread = Thread(runnable, "KLBackgroundQueue-" + counter.incrementAndGet())
        thread.isDaemon = true
        thread
    }
    /**
     * counter is declared after executor, but the factory reads it only when a thread is created,
     * which happens after the object is set up.
     */
    private val counter = AtomicInteger()

    fun dispatch(block: () -> Unit)
    {
        executor.execute { block() }

    }
}
