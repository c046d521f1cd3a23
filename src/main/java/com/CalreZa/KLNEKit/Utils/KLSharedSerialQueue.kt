/*
 * Gives each queue its own FIFO of tasks, while every queue shares one fixed daemon pool of 2 to 8
 * threads sized from the CPU count. dispatch appends under the lock and submits a drain job only
 * when none is scheduled, so at most one worker runs a given queue's tasks at a time, in order.
 * drain runs up to 64 tasks and then reschedules so other queues get a turn. An Exception is
 * logged and passed to onFailure, while an Error reschedules and then propagates.
 */
package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Multiplexes lightweight work over a bounded shared worker pool.
 *
 * Each [KLSharedSerialQueue] preserves the order of its own tasks while sharing
 * the worker pool instead of using a dedicated executor.
 */
class KLSharedSerialQueue(
    private val name: String,
    private val onFailure: ((Exception) -> Unit)? = null
) : Closeable {

    private val pending = ArrayDeque<() -> Unit>()
    private val lock = Any()
    /**
     * This is true from the moment a drain job is submitted until a drain finds the deque empty,
     * which keeps two workers from draining the same queue.
     */
    private var scheduled = false
    private var accepting = true

    override fun close() {
        synchronized(lock) {
            accepting = false
            // Unlike shutdown, close also discards queued tasks, and a running drain finds the
            // deque empty after its current task.
            pending.clear()
        }
    }

    fun dispatch(block: () -> Unit) {
        val shouldSchedule = synchronized(lock) {
            if (!accepting) {
                // This is a non-local return from dispatch: a block dispatched after close or
                // shutdown is dropped without notice.
                return
            }
            pending.addLast(block)
            if (scheduled) {
                false
            } else {
                scheduled = true
                true
            }
        }
        if (shouldSchedule) {
            workers.execute { drain() }
        }
    }

    fun shutdown() {
        synchronized(lock) {
            // Tasks already queued still run to completion.
            accepting = false
        }
    }

    // Runs at most 64 tasks, then reschedules itself on the shared pool.
    private fun drain() {
        repeat(64) {
            val block = synchronized(lock) {
                if (pending.isEmpty()) {
                    // scheduled is cleared inside the same lock as the empty check, so a racing
                    // dispatch sees it false and submits a new drain.
                    scheduled = false
                    return
                }
                pending.removeFirst()
            }
            try {
                // The task runs outside the lock so other threads can dispatch meanwhile. A task
                // that dispatches to its own queue only appends, since scheduled is still true.
                block()
            } catch (error: Exception) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Packet queue $name failed: ${error.javaClass.simpleName}" }, KLLogLevel.Warning)
                }
                onFailure?.let { handler ->
                    try {
                        handler(error)
                    } catch (failureError: Exception) {
                        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                { "Packet queue $name failure handler failed: ${failureError.javaClass.simpleName}" },
                                KLLogLevel.Warning
                            )
                        }
                    }
                }
            } catch (error: Error) {
                // Without rescheduling, scheduled would stay true and no later dispatch would ever
                // start a drain, stalling the remaining tasks.
                reschedule()
                throw error
            }
        }
        // This is reached after 64 tasks. For example, with 100 pending, 64 run now and a fresh
        // drain job for the other 36 queues behind other queues' work.
        reschedule()
    }

    private fun reschedule() {
        val shouldSchedule = synchronized(lock) {
            if (pending.isEmpty()) {
                scheduled = false
                false
            } else {
                true
            }
        }
        if (shouldSchedule) {
            workers.execute { drain() }
        }
    }

    private companion object {
        val threadId = AtomicInteger()
        /**
         * The pool is shared by every instance, and its threads are daemons, so they do not keep
         * the JVM alive.
         */
        val workers: ExecutorService = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors().coerceIn(2, 8)
        ) { runnable ->
            Thread(runnable, "KLNEKit.Packet-${threadId.incrementAndGet()}").apply {
                isDaemon = true
            }
        }
    }
}
