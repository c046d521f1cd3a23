package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** A shared cancellable timer scheduler.
 *
 *  Due work still lands on the caller's serial queue. Cancelling a scheduled
 *  [ScheduledFuture] prevents its block from running. */
internal object KLMonoTimer {
    // One daemon timer thread; cancelled tasks are removed from the queue right away.
    private val executor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "KL.Mono.timer").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }

    /**
     * Monotonic seconds, fit only for measuring intervals, e.g. 1_500_000_000 ns gives 1.5.
     */
    fun now(): Double = System.nanoTime() / 1_000_000_000.0

    /** Run [block] once after [seconds], dispatched onto [queue]. */
    fun after(seconds: Double, queue: KLSharedSerialQueue, block: () -> Unit) {
        // Negative delays clamp to zero; sub-millisecond parts truncate, e.g. 0.0015 s becomes 1
        // ms.
        val ms = (kotlin.math.max(seconds, 0.0) * 1000.0).toLong()
        // The future is dropped, so this timer cannot be cancelled.
        executor.schedule(
            Runnable { queue.dispatch { block() } },
            ms,
            TimeUnit.MILLISECONDS,
        )
    }

    /** Run [block] once after [seconds] on the timer thread itself, without going
     *  through a serial queue. */
    fun after(seconds: Double, block: () -> Unit) {
        val ms = (kotlin.math.max(seconds, 0.0) * 1000.0).toLong()
        // Runs on the single timer thread, so slow work here delays every other timer.
        executor.schedule(Runnable { block() }, ms, TimeUnit.MILLISECONDS)
    }

    /** Run [block] once after [seconds] on [queue]; returns the future so the owner can cancel. */
    fun schedule(seconds: Double, queue: KLSharedSerialQueue, block: () -> Unit): ScheduledFuture<*> {
        val ms = (kotlin.math.max(seconds, 0.0) * 1000.0).toLong()
        // Cancelling helps only before the delay ends; once dispatched onto the queue, the block
        // still runs.
        return executor.schedule(Runnable { queue.dispatch { block() } }, ms, TimeUnit.MILLISECONDS)
    }
}
