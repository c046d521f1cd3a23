/*
 * Runs native networking contexts and routes their callbacks to one listener per context. It also
 * drives a periodic timer tick and aborts connections whose close does not finish in time. The
 * listeners map, the drain-close timers, the timer future and the init flag are all read and
 * changed through the event-loop executor. Public calls go through callOnRuntime, which runs
 * inline on the loop thread and otherwise submits the block and blocks until it finishes. Native
 * callbacks come back in through dispatchCallback. acquire initializes the native side before its
 * first context, and release with stopIfIdle tears it down once no context is left.
 */
package com.CalreZa.KLNEKit.Utils

import com.sun.jna.Pointer
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * If drainCloseTimeoutMillis is zero or negative, tcpClose never arms an abort timer, because
 * scheduleDrainCloseTimeout returns before scheduling.
 */
class KLLwIPContextRuntime(
    private val native: KLLwIPContextNative = ProductionKLLwIPContextNative,
    private val drainCloseTimeoutMillis: Long = DRAIN_CLOSE_TIMEOUT_MILLIS
) {
    /**
     * The key leaves out the generation, so a second close for the same connId in a context
     * replaces the earlier timer rather than adding one.
     */
    data class CloseKey(
        val contextId: Int,
        val connId: Int
    )

    /**
     * Only acquire can create a Lease. After release removes the listener, every call that takes
     * this lease returns -1 or does nothing.
     */
    class Lease internal constructor(
        val contextId: Int
    )

    private val executor = KLLwIPEventLoop.executor
    /**
     * A contextId is live only while it has an entry here. An empty map lets stopIfIdle tear down
     * the native side and makes timer ticks skip.
     */
    internal val listeners = linkedMapOf<Int, KLLwIPContextListener>()
    private val drainCloseTimeouts = linkedMapOf<CloseKey, ScheduledFuture<*>>()
    private var timerFuture: ScheduledFuture<*>? = null
    /**
     * This is true from a successful native.init with callback registration until stopIfIdle
     * deinitializes. While it is false, stopIfIdle does nothing.
     */
    private var nativeInitialized = false

    /**
     * This callback returns the listener's result to the native caller, so it waits for the
     * listener through callOnRuntime instead of dispatching. It returns 0 for a non-positive len,
     * an unreadable buffer, a missing listener or any thrown exception.
     */
    private val outputCallback = object : LwipContextOutputCallback {
        override fun invoke(contextId: Int, data: Pointer, len: Int, mtu: Int): Int {
            if (len <= 0) return 0
            val bytes = runCatching { data.getByteArray(0, len) }.getOrNull() ?: return 0
            return runCatching {
                callOnRuntime {
                    listeners[contextId]?.lwipContextDidOutput(contextId, bytes, mtu) ?: 0
                }
            }.getOrDefault(0)
        }
    }

    private val openCallback = object : LwipContextTCPOpenCallback {
        override fun invoke(
            contextId: Int,
            connId: Int,
            generation: Int,
            srcAddr: String,
            srcPort: Int,
            dstAddr: String,
            dstPort: Int,
            error: Int
        ) {
            dispatchCallback {
                listeners[contextId]?.lwipContextDidOpen(
                    contextId,
                    connId,
                    generation,
                    srcAddr,
                    srcPort,
                    dstAddr,
                    dstPort,
                    error
                )
            }
        }
    }

    private val dataCallback = object : LwipContextTCPDataCallback {
        override fun invoke(contextId: Int, connId: Int, generation: Int, data: Pointer, len: Int) {
            if (len <= 0) return
            // The bytes are copied while still inside the native call, because the dispatched
            // block may run after this method has returned.
            val bytes = data.getByteArray(0, len)
            dispatchCallback {
                listeners[contextId]?.lwipContextDidReceive(contextId, connId, generation, bytes)
            }
        }
    }

    private val writeCompleteCallback = object : LwipContextTCPWriteCompleteCallback {
        override fun invoke(contextId: Int, connId: Int, generation: Int, len: Int) {
            if (len <= 0) return
            dispatchCallback {
                listeners[contextId]?.lwipContextDidWriteComplete(contextId, connId, generation, len)
            }
        }
    }

    private val closeCallback = object : LwipContextTCPCloseCallback {
        override fun invoke(contextId: Int, connId: Int, generation: Int, error: Int) {
            dispatchCallback {
                // The pending drain timer is cancelled before the listener is told. A close that
                // arrives in time therefore stops the later abort.
                cancelDrainCloseTimeout(CloseKey(contextId, connId))
                listeners[contextId]?.lwipContextDidClose(contextId, connId, generation, error)
            }
        }
    }

    val isAvailable: Boolean get() = native.isAvailable

    fun acquire(
        config: KLLwIPContextConfig,
        listener: KLLwIPContextListener
    ): Lease? {
        return callOnRuntime {
            if (!native.isAvailable) {
                null
            } else {
                // The callbacks are registered before the first createContext, so events from a
                // new context already have a target. If init fails, the flag stays false and the
                // next acquire tries init again.
                if (!nativeInitialized) {
                    val status = native.init()
                    if (status != 0) {
                        null
                    } else {
                        native.setContextCallbacks(
                            outputCallback,
                            openCallback,
                            dataCallback,
                            closeCallback
                        )
                        native.setContextTCPWriteCallback(writeCompleteCallback)
                        nativeInitialized = true

                        val contextId = native.createContext(config)
                        // A non-positive id means creation failed. stopIfIdle then deinitializes
                        // the native side if no other context still holds it.
                        if (contextId <= 0) {
                            stopIfIdle()
                            null
                        } else {
                            listeners[contextId] = listener
                            // The timer starts with the first live context. Later calls reuse the
                            // timer that is already running.
                            startTimerIfNeeded()
                            Lease(contextId)
                        }
                    }
                } else {
                    val contextId = native.createContext(config)
                    if (contextId <= 0) {
                        stopIfIdle()
                        null
                    } else {
                        listeners[contextId] = listener
                        startTimerIfNeeded()
                        Lease(contextId)
                    }
                }
            }
        }
    }

    fun inputPacket(lease: Lease, packet: ByteArray): Int {
        return callOnRuntime {
            if (!listeners.containsKey(lease.contextId)) {
                -1
            } else if (packet.size > MAX_LWIP_INPUT_PACKET_SIZE) {
                -1
            } else {
                native.inputPacket(lease.contextId, packet)
            }
        }
    }

    fun tcpConnect(lease: Lease, srcAddr: String, srcPort: Int, dstAddr: String, dstPort: Int, ipVersion: Int): Int {
        return callOnRuntime {
            if (!listeners.containsKey(lease.contextId)) {
                -1
            } else {
                native.tcpConnect(lease.contextId, srcAddr, srcPort, dstAddr, dstPort, ipVersion)
            }
        }
    }

    fun tcpWrite(lease: Lease, connId: Int, generation: Int, data: ByteArray): Int {
        return callOnRuntime {
            if (!listeners.containsKey(lease.contextId)) {
                -1
            } else {
                // The native write gets only connId and generation. The lease check just requires
                // that its context is still live.
                native.tcpWrite(connId, generation, data)
            }
        }
    }

    fun tcpOutput(lease: Lease, connId: Int, generation: Int): Int {
        return callOnRuntime {
            if (!listeners.containsKey(lease.contextId)) {
                -1
            } else {
                native.tcpOutput(connId, generation)
            }
        }
    }

    fun tcpReadAck(lease: Lease, connId: Int, generation: Int, len: Int): Int {
        return callOnRuntime {
            if (!listeners.containsKey(lease.contextId)) {
                -1
            } else {
                native.tcpReadAck(connId, generation, len)
            }
        }
    }

    fun tcpClose(lease: Lease, connId: Int, generation: Int?): Int {
        return callOnRuntime {
            if (!listeners.containsKey(lease.contextId)) {
                return@callOnRuntime -1
            }
            val closeKey = CloseKey(lease.contextId, connId)
            // The timer is armed before native.tcpClose. If the close is reported during this
            // call, dispatchCallback runs inline on the loop thread and finds the timer it has to
            // cancel.
            scheduleDrainCloseTimeout(closeKey, generation)
            val status = native.tcpClose(connId, generation)
            // A non-zero status means no close is pending, so the timer armed above is removed.
            if (status != 0) {
                cancelDrainCloseTimeout(closeKey)
            }
            status
        }
    }

    fun tcpAbort(lease: Lease, connId: Int, generation: Int?): Int {
        return callOnRuntime {
            if (!listeners.containsKey(lease.contextId)) {
                -1
            } else {
                // An explicit abort cancels any pending drain timer, so the timer cannot abort the
                // same connId a second time.
                cancelDrainCloseTimeout(CloseKey(lease.contextId, connId))
                native.tcpAbort(connId, generation)
            }
        }
    }

    fun release(lease: Lease) {
        callOnRuntime {
            if (!listeners.containsKey(lease.contextId)) {
                return@callOnRuntime
            }
            // filter builds a new list, so cancelDrainCloseTimeout can remove entries from the map
            // while the list is walked. Timers are cleared before the context is destroyed.
            drainCloseTimeouts.keys
                .filter { it.contextId == lease.contextId }
                .forEach(::cancelDrainCloseTimeout)
            native.destroyContext(lease.contextId)
            listeners.remove(lease.contextId)
            stopIfIdle()
        }
    }

    /**
     * Unlike dispatchCallback, this always queues the block, even on the loop thread. It returns
     * false if the executor is shut down or rejects the task.
     */
    internal fun dispatch(block: () -> Unit): Boolean {
        if (executor.isShutdown) {
            return false
        }
        return runCatching {
            Runnable { block() }.also(executor::execute)
        }.isSuccess
    }

    internal fun <T> serialized(block: () -> T): T {
        return callOnRuntime(block)
    }

    /**
     * Running inline on the loop thread avoids submitting a task and then waiting on it from the
     * thread that must run it. On other threads, an exception from the block reaches the caller
     * wrapped by Future.get.
     */
    internal fun <T> callOnRuntime(block: () -> T): T {
        if (KLLwIPEventLoop.isCurrentThread) {
            return block()
        }
        return executor.submit(Callable { block() }).get()
    }

    /**
     * Off the loop thread, a rejected execute is swallowed, so the callback is dropped silently.
     */
    internal fun dispatchCallback(block: () -> Unit) {
        if (KLLwIPEventLoop.isCurrentThread) {
            block()
        } else {
            runCatching {
                executor.execute(Runnable { block() })
            }
        }
    }

    internal fun cancelDrainCloseTimeout(closeKey: CloseKey) {
        drainCloseTimeouts.remove(closeKey)?.cancel(false)
    }

    private fun startTimerIfNeeded() {
        // The production native shares the event loop's timer, which this runtime retains. Any
        // other native gets its own fixed-rate task every 250 ms.
        if (native === ProductionKLLwIPContextNative) {
            KLLwIPEventLoop.retainTimer(this)
            return
        }
        // A new task is scheduled only when there is none or the old one is done, so repeated
        // acquires do not stack timers.
        if (timerFuture == null || timerFuture?.isDone == true) {
            timerFuture = executor.scheduleAtFixedRate(
                Runnable { startTimerForRuntime(this) },
                TIMER_INTERVAL_MILLIS,
                TIMER_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS
            )
        }
    }

    private fun startTimerForRuntime(runtime: KLLwIPContextRuntime) {
        // Ticks are skipped while no context is live, for example in the gap before stopIfIdle
        // cancels the timer.
        if (runtime.listeners.isNotEmpty()) {
            runtime.native.timerTick()
        }
    }

    private fun shutdownForTestingForRuntime(runtime: KLLwIPContextRuntime) {
        // The keys are copied with toList because entries are removed from listeners inside the
        // loop.
        runtime.listeners.keys.toList().forEach { contextId ->
            runtime.drainCloseTimeouts.keys
                .filter { it.contextId == contextId }
                .forEach(runtime::cancelDrainCloseTimeout)
            runtime.native.destroyContext(contextId)
            runtime.listeners.remove(contextId)
        }
        runtime.stopIfIdle()
    }

    fun awaitIdleForTesting() {
        // This submits an empty block and returns once it has run on the executor, or at once when
        // called on the loop thread.
        callOnRuntime { }
    }

    fun shutdownForTesting() {
        // Calls on a shut-down executor are skipped, and runCatching discards any failure from the
        // teardown.
        if (executor.isShutdown) {
            return
        }
        runCatching {
            callOnRuntime { shutdownForTestingForRuntime(this) }
        }
    }

    // Aborts the connection if it has not finished closing within the drain timeout.
    private fun scheduleDrainCloseTimeout(closeKey: CloseKey, generation: Int?) {
        // Any earlier timer for the same key is cancelled first, so each key has at most one
        // timer.
        cancelDrainCloseTimeout(closeKey)
        if (drainCloseTimeoutMillis <= 0) {
            return
        }
        lateinit var scheduled: ScheduledFuture<*>
        scheduled = executor.schedule(
            Runnable {
                // The entry is removed on the executor when the timer fires, so a later cancel
                // finds nothing to cancel.
                drainCloseTimeouts.remove(closeKey)
                // The abort is skipped if the context was released while the timer waited.
                if (listeners.containsKey(closeKey.contextId)) {
                    // This generation is the one captured from the tcpClose call, including null.
                    native.tcpAbort(closeKey.connId, generation)
                }
            },
            drainCloseTimeoutMillis,
            TimeUnit.MILLISECONDS
        )
        drainCloseTimeouts[closeKey] = scheduled
    }

    private fun stopIfIdle() {
        // Teardown happens only when no context is live and native is initialized. Calling it
        // again is therefore harmless.
        if (listeners.isNotEmpty() || !nativeInitialized) {
            return
        }
        if (native === ProductionKLLwIPContextNative) {
            KLLwIPEventLoop.releaseTimer(this)
        }
        timerFuture?.cancel(false)
        timerFuture = null
        // The callbacks are cleared before deinit. A later acquire registers them again.
        native.setContextTCPWriteCallback(null)
        native.setContextCallbacks(null, null, null, null)
        native.deinit()
        nativeInitialized = false
    }

    companion object {
        /**
         * The timer runs every 250 ms. The default drain timeout is 15_000 ms, which is 15
         * seconds.
         */
        private const val TIMER_INTERVAL_MILLIS = 250L
        private const val MAX_LWIP_INPUT_PACKET_SIZE = 65535
        private const val DRAIN_CLOSE_TIMEOUT_MILLIS = 15_000L
        /**
         * This is created lazily on first use and uses the production native with the default
         * drain timeout.
         */
        val shared: KLLwIPContextRuntime by lazy {
            KLLwIPContextRuntime()
        }
    }
}
