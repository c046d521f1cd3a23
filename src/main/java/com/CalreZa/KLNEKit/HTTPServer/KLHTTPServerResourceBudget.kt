/*
 * Admission control and the worker thread pool for HTTP handler work, with counters for resident
 * request bytes and for pending, active and stalled handlers, all under one lock. A handler is
 * admitted by beginHandler, which returns a reservation or null, and its FutureTask is then run on
 * the pool through execute. Each run is bracketed by handlerInvocationDidBegin and
 * handlerInvocationDidReturn, with handlerInvocationDidStall counting stalls in between.
 * releaseHandler gives back the pending slot and the request bytes. snapshot reads all counters
 * together, and updateLimits changes the limits and resizes the pool while it runs.
 */
package com.CalreZa.KLNEKit.HTTPServer

import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class KLHTTPServerResourceBudget(
    residentByteLimit: Long,
    pendingHandlerLimit: Int,
    concurrentHandlerWorkerLimit: Int
) {
    private val lock = Any()
    /**
     * Limits are forced to at least 1, so a zero or negative setting still admits one unit.
     */
    private var residentByteLimit = residentByteLimit.coerceAtLeast(1L)
    private var pendingHandlerLimit = pendingHandlerLimit.coerceAtLeast(1)
    private var concurrentHandlerWorkerLimit = concurrentHandlerWorkerLimit.coerceAtLeast(1)
    /**
     * Core size equals max size over an unbounded queue, so extra tasks queue rather than spawn
     * threads; daemon threads do not keep the JVM alive.
     */
    private val executor = ThreadPoolExecutor(
        this.concurrentHandlerWorkerLimit,
        this.concurrentHandlerWorkerLimit,
        30L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    ) { runnable ->
        Thread(runnable, "KL.HTTPServer.Handler-${handlerThreadID.incrementAndGet()}").apply {
            isDaemon = true
        }
    }
    private var residentRequestBytes = 0L
    private var pendingHandlerCount = 0
    private var activeHandlerCount = 0
    private var stalledHandlerCount = 0

    init {
        // Lets even core threads exit after 30 idle seconds, so an idle server holds no handler
        // threads.
        executor.allowCoreThreadTimeOut(true)
    }

    internal fun beginHandler(requestBytes: Long): KLHTTPHandlerWorkReservation? {
        synchronized(lock) {
            if (pendingHandlerCount >= pendingHandlerLimit) {
                return null
            }
            // Admission also stops when stalled handlers fill the worker limit, e.g. limit 4 with
            // 4 stalled returns null even if pending slots remain.
            if (stalledHandlerCount >= concurrentHandlerWorkerLimit) {
                return null
            }
            // Only the pending count is taken here; request bytes are not added to
            // residentRequestBytes by this method.
            pendingHandlerCount++
        }

        return KLHTTPHandlerWorkReservation(this, requestBytes)
    }

    /**
     * Returns false when the pool rejects the task, instead of letting the exception reach the
     * caller.
     */
    internal fun execute(task: FutureTask<Unit>): Boolean {
        return try {
            executor.execute(task)
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    internal fun handlerInvocationDidBegin() {
        synchronized(lock) {
            activeHandlerCount += 1
        }
    }

    internal fun handlerInvocationDidReturn(stalled: Boolean) {
        synchronized(lock) {
            // Clamped at zero so an unmatched call cannot drive the counter negative.
            activeHandlerCount = (activeHandlerCount - 1).coerceAtLeast(0)
            if (stalled) {
                stalledHandlerCount = (stalledHandlerCount - 1).coerceAtLeast(0)
            }
        }
    }

    internal fun handlerInvocationDidStall() {
        synchronized(lock) {
            stalledHandlerCount += 1
        }
    }

    internal fun releaseHandler(requestBytes: Long) {
        synchronized(lock) {
            pendingHandlerCount = (pendingHandlerCount - 1).coerceAtLeast(0)
            // Subtracts the same requestBytes the reservation was created with; clamped at zero.
            residentRequestBytes = (residentRequestBytes - requestBytes).coerceAtLeast(0L)
        }
    }

    internal fun releaseResidentBytes(bytes: Long) {
        // Zero or negative amounts are ignored rather than raising the count.
        if (bytes <= 0L) {
            return
        }
        synchronized(lock) {
            residentRequestBytes = (residentRequestBytes - bytes).coerceAtLeast(0L)
        }
    }

    internal fun reserveResidentBytes(bytes: Long): Boolean {
        if (bytes <= 0L) {
            return true
        }
        synchronized(lock) {
            // Compared as limit - bytes so the sum cannot overflow
            if (bytes > residentByteLimit || residentRequestBytes > residentByteLimit - bytes) {
                return false
            }
            residentRequestBytes += bytes
            return true
        }
    }

    fun snapshot(): KLHTTPServerResourceStats {
        return synchronized(lock) {
            KLHTTPServerResourceStats(
                residentRequestBytes = residentRequestBytes,
                pendingHandlerCount = pendingHandlerCount,
                activeHandlerCount = activeHandlerCount,
                stalledHandlerCount = stalledHandlerCount
            )
        }
    }

    fun updateLimits(
        residentByteLimit: Long,
        pendingHandlerLimit: Int,
        concurrentHandlerWorkerLimit: Int
    ) {
        val newWorkerLimit = concurrentHandlerWorkerLimit.coerceAtLeast(1)
        synchronized(lock) {
            this.residentByteLimit = residentByteLimit.coerceAtLeast(1L)
            this.pendingHandlerLimit = pendingHandlerLimit.coerceAtLeast(1)
            this.concurrentHandlerWorkerLimit = newWorkerLimit
        }
        // ThreadPoolExecutor rejects a core size above the max size, so when growing (4 to 8) max
        // is raised first, and when shrinking (8 to 2) core is lowered first.
        if (newWorkerLimit > executor.maximumPoolSize) {
            executor.maximumPoolSize = newWorkerLimit
            executor.corePoolSize = newWorkerLimit
        } else {
            executor.corePoolSize = newWorkerLimit
            executor.maximumPoolSize = newWorkerLimit
        }
    }

    companion object {
        private val handlerThreadID: AtomicInteger = AtomicInteger(0)
    }
}
