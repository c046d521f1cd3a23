package com.CalreZa.KLNEKit.AdapterSocket

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs the delayed writes that keep a Shadowsocks header apart, on a single daemon thread.
 */
object KLHeaderAlone {
    const val DELAY_MILLIS = 100L
    const val WRITE_TAG = -21298

    /**
     * Every block gets the same delay on one thread, so blocks run in the order they were
     * scheduled. The daemon flag never keeps the process alive.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.Shadowsocks.HeaderAlone").apply {
                isDaemon = true
            }
        }

    /** Runs [block] after [DELAY_MILLIS] on the scheduler thread. */
    fun schedule(block: () -> Unit) {
        scheduler.schedule(Runnable { block() }, DELAY_MILLIS, TimeUnit.MILLISECONDS)
    }
}
