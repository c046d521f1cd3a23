/*
 * Runs one time-limited attempt to bring a Tailscale engine to a terminal state and reports the
 * outcome once. begin() schedules a timeout on a shared scheduler, starts the engine with the
 * supplied starter or with default options, then subscribes to terminal states: Running yields a
 * Success with node summaries, and Failed yields a Failure. Every path ends in finish(), where an
 * atomic flag lets only the first result through. finish() then cancels the timeout and the
 * subscription, detaches the client token and calls the completion; a second begin() call does
 * nothing.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class KLTailscaleProbeSession(
    private val engine: KLTailscaleEngine,
    private val clientToken: String,
    timeoutMillis: Long,
    completion: (KLTailscaleProbeResult) -> Unit,
    private val startEngine: (() -> Unit)? = null
) {
    companion object {
        /**
         * One single-thread scheduler is shared by every session, so all timeout callbacks run one
         * after another on a single daemon thread that does not keep the JVM alive.
         */
        private val scheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { newSchedulerThread(it) }

        private fun newSchedulerThread(runnable: Runnable): Thread = Thread(runnable, "KL.Tailscale.Probe").apply {
            isDaemon = true
        }
    }

    /**
     * A zero or negative timeout falls back to 15 seconds, so 0 becomes 15000 ms.
     */
    private val effectiveTimeoutMillis = if (timeoutMillis > 0) timeoutMillis else 15_000L
    private val begun = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    /**
     * Cleared by finish, so the callback is released after use and can never be called twice.
     */
    private val completionRef = AtomicReference(completion)
    private val timeoutFuture = AtomicReference<ScheduledFuture<*>?>(null)
    private val observation = AtomicReference<KLTailscaleStateObservation?>(null)

    fun begin() {
        if (!begun.compareAndSet(false, true)) return
        val timeout = scheduler.schedule(
            Runnable { finish(timeoutResult()) },
            effectiveTimeoutMillis,
            TimeUnit.MILLISECONDS
        )
        timeoutFuture.set(timeout)

        // The timeout may fire before its future is stored, in which case finish found nothing to
        // cancel; the future is cancelled here instead.
        if (finished.get()) {
            timeout.cancel(false)
            return
        }

        try {
            // Without an explicit starter, push default options for this client and start the engine.
            (startEngine ?: {
                val options = KLPolicyTransferOptions()
                engine.updateClientOptions(clientToken, options)
                engine.start(options)
            }).invoke()
        } catch (error: Throwable) {
            finish(KLTailscaleProbeResult.Failure(error))
            return
        }

        // Skips subscribing when the probe already ended while the engine was starting, for
        // example on timeout.
        if (finished.get()) return
        // States other than Running and Failed are ignored, so the probe keeps waiting until one
        // of those arrives or the timeout fires.
        observation.set(
            engine.observeTerminalState { state, message ->
                when (state) {
                    KLTailscaleEngineState.Running -> finish(
                        KLTailscaleProbeResult.Success(engine.nodeSummaries())
                    )
                    KLTailscaleEngineState.Failed -> finish(
                        KLTailscaleProbeResult.Failure(
                            IllegalStateException(message ?: "Tailscale engine failed")
                        )
                    )
                    else -> Unit
                }
            }
        )
        // If finish ran while the observer was being registered, it saw no observation to cancel,
        // so the new observation is cancelled here.
        if (finished.get()) {
            observation.getAndSet(null)?.cancel()
        }
    }

    private fun finish(result: KLTailscaleProbeResult) {
        if (!finished.compareAndSet(false, true)) return
        timeoutFuture.getAndSet(null)?.cancel(false)
        observation.getAndSet(null)?.cancel()
        // Detach failures are swallowed so that the completion still runs.
        runCatching { engine.detachClientToken(clientToken) }
        completionRef.getAndSet(null)?.let { completion ->
            runCatching { completion(result) }
        }
    }

    /**
     * If the engine has recorded a lastError by the time the timeout fires, that message is
     * reported instead of a plain TimeoutException.
     */
    private fun timeoutResult(): KLTailscaleProbeResult.Failure {
        val error = engine.lastError
        val exception = error?.let { IllegalStateException(it) }
            ?: TimeoutException("Tailscale probe timed out after ${effectiveTimeoutMillis}ms")
        return KLTailscaleProbeResult.Failure(exception)
    }
}
