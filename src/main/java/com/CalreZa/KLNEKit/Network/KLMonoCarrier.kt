/*
 * Contract for a transport that carries KLMonoExchange objects. The caller prepares it through a
 * callback, then sends or cancels exchanges and drives read flow control by pausing and reporting
 * consumed bytes. Queueing, receive windows, stalls and windowed downloads are opt-in defaults
 * that do nothing.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import java.io.IOException
import java.util.concurrent.CancellationException

internal interface KLMonoCarrier {
    fun prepare(then: (Exception?) -> Unit)
    fun sendExchange(exchange: KLMonoExchange)
    fun cancelExchange(exchange: KLMonoExchange)

    fun exchangeSetReadPaused(exchange: KLMonoExchange, paused: Boolean)
    fun exchangeDidConsumeBytes(exchange: KLMonoExchange, length: Int)
    fun invalidate()

    fun queuesExchange(exchange: KLMonoExchange): Boolean = false

    fun exchangeSetReceiveWindow(exchange: KLMonoExchange, size: Int) {}
    fun exchangeStalled(exchange: KLMonoExchange) {}

    val windowsDownloads: Boolean get() = false
    val addressSocket: KLTCPBaseSocket?
}

/**
 * Cancellation uses CancellationException, which keeps it distinct from the IOException carrier
 * failures below.
 */
internal fun monoCancelledError(): Exception = CancellationException("mono: cancelled")

internal fun monoCarrierError(message: String): Exception = IOException(message)
