/*
 * Runs work on one shared single-thread daemon dispatcher, the main queue, and creates a new
 * single-thread dispatcher on each request. Async calls launch on the main queue and return at
 * once. Sync calls block the caller with runBlocking until the block finishes, then return its
 * result or rethrow its exception. The main queue's thread factory records its worker thread, so a
 * sync call made from that thread runs inline.
 */
package com.CalreZa.KLNEKit.Utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object KLQueueManager {

    private val counter = AtomicInteger(0)
    private val mainQueueThread = AtomicReference<Thread>()

    private val mainQueue: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { runnable ->
            val thread = Thread(runnable, "KL-Main-Queue").apply {
                isDaemon = true
            }
            // The reentrancy check in executeOnQueueSynchronizedlyWithResult compares the current
            // thread against this one.
            mainQueueThread.set(thread)
            thread
        }.asCoroutineDispatcher()

    fun executeOnQueueAsync(block: () -> Unit) {
        // Each call uses a fresh scope, and nothing awaits the job.
        CoroutineScope(mainQueue).launch {
            block.invoke()
        }
    }

    fun executeOnQueueSync(block: () -> Unit) {
        executeOnQueueSynchronizedlyWithResult(block)
    }

    // Runs directly when already on the main queue thread, so the blocking call cannot deadlock.
    fun <T> executeOnQueueSynchronizedlyWithResult(block: () -> T): T {
        return if (Thread.currentThread() == mainQueueThread.get()) {
            block()
        } else {
            runBlocking(mainQueue) {
                block()
            }
        }
    }

    fun getNewSerialQueue(): CoroutineDispatcher {
        val id = counter.incrementAndGet()
        // Each call gets its own executor and thread. Being daemon threads, they do not keep the
        // JVM alive.
        return Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "KL-Queue-$id").apply {
                isDaemon = true
            }
        }.asCoroutineDispatcher()
    }

    fun getQueue(): CoroutineDispatcher = mainQueue

    fun queue(): CoroutineDispatcher = mainQueue
}
