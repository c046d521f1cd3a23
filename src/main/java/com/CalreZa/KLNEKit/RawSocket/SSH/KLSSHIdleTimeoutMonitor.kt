package com.CalreZa.KLNEKit.RawSocket.SSH

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Drops an SSH session that carried no channel for idleTimeoutMillis: every [touch] restarts the
 * wait, and when it runs out while [isIdle] still holds, [onIdle] runs once.
 */
class KLSSHIdleTimeoutMonitor(
    private val idleTimeoutMillis: Long,
    private val isIdle: () -> Boolean,
    private val onIdle: () -> Unit,
    private val scheduler: KLSSHIdleTimeoutScheduler = defaultScheduler,
) {
    private val lock = Any()
    private var task: KLSSHIdleTimeoutTask? = null
    private var stopped = false

    fun touch() {
        if (idleTimeoutMillis <= 0) return
        synchronized(lock) {
            if (stopped) return
            task?.cancel()
            task = scheduler.schedule(idleTimeoutMillis) { fire() }
        }
    }

    fun stop() {
        synchronized(lock) {
            stopped = true
            task?.cancel()
            task = null
        }
    }

    private fun fire() {
        synchronized(lock) {
            if (stopped) return
            task = null
        }
        if (isIdle()) {
            stop()
            onIdle()
        }
    }

    companion object {
        private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.SSH.IdleTimeout").apply { isDaemon = true }
        }

        private val defaultScheduler = KLSSHIdleTimeoutScheduler { delayMillis, block ->
            val future = executor.schedule({ block.invoke() }, delayMillis, TimeUnit.MILLISECONDS)
            KLSSHIdleTimeoutTask { future.cancel(false) }
        }
    }
}
