/*
 * Serial queues built here run immediate blocks on a KLSharedSerialQueue created for each call.
 * Delayed blocks go through one daemon scheduler thread that all of these queues share. When the
 * delay ends, that thread only hands the block to the same serial queue, so delayed and immediate
 * work keep one order.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

interface KLGroupTestQueue {
    fun dispatch(block: () -> Unit)
    fun dispatchAfter(delayMillis: Long, block: () -> Unit)

    companion object {
        // Only waits out the delay; the work itself runs on the serial queue.
        private val delayer: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "KL.GroupTest.Delay").apply { isDaemon = true }
            }

        fun serial(name: String): KLGroupTestQueue {
            val inner = KLSharedSerialQueue(name)
            return object : KLGroupTestQueue {
                override fun dispatch(block: () -> Unit) = inner.dispatch(block)
                override fun dispatchAfter(delayMillis: Long, block: () -> Unit) {
                    // The scheduled task only enqueues the block, so it runs after any blocks
                    // already waiting on the serial queue when the delay expires.
                    delayer.schedule({ inner.dispatch(block) }, delayMillis, TimeUnit.MILLISECONDS)
                }
            }
        }

        const val ROUND_WATCH_INTERVAL_MILLIS: Long = 1000
    }
}
