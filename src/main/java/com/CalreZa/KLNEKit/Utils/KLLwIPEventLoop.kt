/*
 * Runs lwIP work on one daemon thread: dispatch queues a block, and sync runs it inline on that
 * thread or blocks other callers for its result. Timer state is touched only on that thread.
 * Owners added by retainTimer let noteActivity start a 250 ms tick, which stops after a two-minute
 * idle tail with no TCP connections, or when releaseTimer drops the last owner.
 */
package com.CalreZa.KLNEKit.Utils

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

internal object KLLwIPEventLoop {
    private const val TCP_INTERVAL_MS = 250L
    /**
     * Two minutes in nanoseconds, 2 × 60 × 1,000,000,000 = 120,000,000,000, compared against
     * System.nanoTime().
     */
    private const val TIME_WAIT_TAIL_NANOS = 2L * 60L * 1_000_000_000L

    @Volatile
    private var thread: Thread? = null

    private var timer: ScheduledFuture<*>? = null
    private val timerOwners = mutableSetOf<Any>()
    private var timerNeededUntil = 0L

    val executor: ScheduledThreadPoolExecutor =
        ScheduledThreadPoolExecutor(1, ThreadFactory { runnable -> buildThread(runnable) }).apply {
            // Cancelled timer futures leave the queue at once instead of waiting for their next
            // run time.
            removeOnCancelPolicy = true
        }

    val isCurrentThread: Boolean
        get() = Thread.currentThread() === thread

    fun dispatch(block: () -> Unit) {
        executor.execute(block)
    }

    fun <T> sync(block: () -> T): T {
        // Running inline avoids a deadlock, since the only thread would otherwise wait on a task
        // queued behind itself.
        if (isCurrentThread) return block()
        return try {
            executor.submit(Callable { block() }).get()
        } catch (error: ExecutionException) {
            // Unwraps the failure so callers see the block's own exception, as with an inline run.
            throw error.cause ?: error
        }
    }

    fun retainTimer(owner: Any) {
        sync<Unit> {
            timerOwners.add(owner)
        }
    }

    fun releaseTimer(owner: Any) = sync {
        timerOwners.remove(owner)
        if (timerOwners.isEmpty()) {
            timer?.cancel(false)
            timer = null
            timerNeededUntil = 0L
        }
    }

    // Keeps the periodic TCP timer running while owners exist and until the tail window has passed
    // with no active TCP connections.
    fun noteActivity() {
        // The timer fields are unsynchronized, so this must already run on the loop thread.
        check(isCurrentThread)
        if (timerOwners.isEmpty()) return
        timerNeededUntil = System.nanoTime() + TIME_WAIT_TAIL_NANOS
        // A live timer keeps running with a later deadline; each call moves the stop time to two
        // minutes from now.
        if (timer?.isDone == false) return
        timer = executor.scheduleAtFixedRate({
            KLLwIPNative.coordinatedTimerTick()
            // Both conditions must hold: activity at t=0 keeps ticks going until at least t=120 s,
            // and longer while connections remain.
            if (System.nanoTime() >= timerNeededUntil && KLLwIPNative.diagnostics().activeTcpConnections == 0L) {
                timer?.cancel(false)
                timer = null
            }
        }, TCP_INTERVAL_MS, TCP_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun buildThread(runnable: Runnable): Thread {
        // Records the thread so isCurrentThread can compare by identity.
        return Thread(runnable, "KL.lwIP").apply { isDaemon = true }.also { thread = it }
    }
}
