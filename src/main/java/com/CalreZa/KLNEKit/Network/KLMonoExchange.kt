/*
 * Holds the state of one request and response exchange and passes its status, body, finish and
 * left-line events to a delegate on a shared serial queue. Events may be delivered from any
 * thread, and each one is dispatched onto the queue. Once delivery is cancelled or a finish has
 * gone through, later events are dropped. A carrier can register a settle block, which runs on
 * finish or cancel, or at once if settlement has already happened. Signature renewal swaps in a
 * new signed request and its target before the request is sent again.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue

import java.util.concurrent.atomic.AtomicBoolean

class KLMonoExchange(
    val op: KLMonoOp,
    signedRequest: KLMonoSignedRequest,
    val httpRequest: KLXHTTPRequest,
    internal val queue: KLSharedSerialQueue,
) {
    @Volatile
    var delegate: KLMonoExchangeDelegate? = null
    @Volatile
    var receiveWindow: Int = 0
    var offset: Long = 0
    var fin: Boolean = false
    var startedAt: Double = 0.0
    var sentAt: Double = 0.0
    var lastActivityAt: Double = 0.0
    var accepted: Boolean = false
    var settled: Boolean = false
    var headReceived: Boolean = false
    var bodyBytes: Long = 0
    var inLine: Boolean = false
    @Volatile
    var carrierContext: Any? = null
    @Volatile
    var signatureRenewal: ((KLMonoSignedRequest) -> KLMonoSignedRequest?)? = null
    @Volatile
    var signedRequest: KLMonoSignedRequest = signedRequest

    /**
     * Starts true and is cleared by cancelDelivery or by the first finish delivery. After that,
     * every queued delivery returns without calling the delegate.
     */
    private val delivering = AtomicBoolean(true)
    private val settleLock = Object()
    private var onSettleBlock: (() -> Unit)? = null
    /**
     * Set by settle and never cleared, so a block registered later runs at once on the caller's
     * thread.
     */
    private var settledForCarrier = false

    fun cancelDelivery() {
        delivering.set(false)
        settle()
    }

    /**
     * Nothing changes when no hook is set or when the hook returns null or the same instance.
     * Otherwise the HTTP request's target follows the new signed request.
     */
    fun renewSignature() {
        val renewal = signatureRenewal ?: return
        val current = signedRequest
        val renewed = renewal(current)
        if (renewed == null || renewed === current) return
        signedRequest = renewed
        httpRequest.requestTarget = renewed.requestTarget
    }

    fun setOnSettle(block: () -> Unit) {
        var immediate = false
        // The flag is read and the block stored under the same lock that settle uses. A block
        // registered during a concurrent settle is therefore run either by settle or here.
        synchronized(settleLock) {
            if (settledForCarrier) {
                immediate = true
            } else {
                onSettleBlock = block
            }
        }
        // Runs outside the lock, so the block can call back into this exchange.
        if (immediate) block()
    }

    private fun settle() {
        val toRun: (() -> Unit)?
        synchronized(settleLock) {
            settledForCarrier = true
            // The block is taken and cleared under the lock, so a second settle (a cancel followed
            // by a finish) finds null and runs nothing.
            toRun = onSettleBlock
            onSettleBlock = null
        }
        toRun?.invoke()
    }

    fun deliverStatus(status: Int, headers: Map<String, String>) {
        // Copied before dispatch, so the delegate later sees the headers as they were at this
        // call.
        val copied = HashMap(headers)
        deliver(false) { it.monoExchangeDidReceiveStatus(this, status, copied) }
    }

    fun deliverBody(data: ByteArray) {
        // Empty chunks are dropped without dispatching anything.
        if (data.isEmpty()) return
        val copied = data.copyOf()
        deliver(false) { it.monoExchangeDidReceiveBody(this, copied) }
    }

    fun deliverFinish(error: Exception?) {
        // Settles before the finish is queued, so the carrier's settle block runs even when
        // delivery was already cancelled.
        settle()
        deliver(true) { it.monoExchangeDidFinish(this, error) }
    }

    fun deliverLeftLine() {
        deliver(false) { it.monoExchangeDidLeaveLine(this) }
    }

    /**
     * The delivering check runs when the block executes on the queue, not when it is queued. For
     * example, if a status is queued and then cancelDelivery is called, the status block returns
     * without calling the delegate.
     */
    private fun deliver(consumesOnce: Boolean, block: (KLMonoExchangeDelegate) -> Unit) {
        queue.dispatch {
            // A consuming delivery goes through at most once and stops all later ones.
            if (consumesOnce) {
                if (!delivering.compareAndSet(true, false)) return@dispatch
            } else if (!delivering.get()) {
                return@dispatch
            }
            val current = delegate
            if (current != null) block(current)
        }
    }

    override fun toString(): String =
        "${op.wireName} o=${java.lang.Long.toUnsignedString(offset)}${if (fin) " fin" else ""}"
}
