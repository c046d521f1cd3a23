/*
 * Runs one HEAD request through a factory's policy socket to test it, then reports the outcome to
 * a delegate and to an optional completion. start builds the socket, wrapped in TLS for https,
 * arms a timeout on a shared daemon timer and connects. The socket callbacks then write the
 * request, read until a CRLF ends the status line, and parse the status code. Every ending (reply,
 * close, timeout, bad reply or cancel) goes through finish, which under the lock settles the
 * status once, cancels the timer and closes the socket, so any later outcome is dropped.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLEXTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Simple scan that returns the first index at or after startingAt where pattern begins, or null.
 * For example, [65, 13, 10] searched for CRLF gives 1.
 */
internal fun ByteArray.indexOf(pattern: ByteArray, startingAt: Int = 0): Int? {
    // An empty pattern, or one longer than what remains, returns null at once; this also covers an
    // array shorter than the pattern.
    if (pattern.isEmpty() || startingAt > size - pattern.size) {
        return null
    }
    var index = startingAt
    val maxIndex = size - pattern.size
    while (index <= maxIndex) { // 从起点起以 maxIndex 为界, 不越界比较
        var match = true
        for (offset in pattern.indices) {
            if (this[index + offset] != pattern[offset]) {
                match = false
                break
            }
        }
        if (match) {
            return index
        }
        if (index == maxIndex) { // 已到最后一个起点
            break
        }
        index += 1
    }
    return null
}

/**
 * Short lowercase status names used in log lines.
 */
internal val KLAdapterTestTunnelStatus.description: String
    get() {
        return when (this) {
            KLAdapterTestTunnelStatus.Idle -> "idle"
            KLAdapterTestTunnelStatus.ConnectingAdapter -> "connecting-adapter"
            KLAdapterTestTunnelStatus.ConnectingTLS -> "connecting-tls"
            KLAdapterTestTunnelStatus.Requesting -> "requesting"
            KLAdapterTestTunnelStatus.Completed -> "completed"
            KLAdapterTestTunnelStatus.Failed -> "failed"
            KLAdapterTestTunnelStatus.Cancelled -> "cancelled"
        }
    }

/**
 * One HTTP(S) request sent through [factory] to measure it: dials the URL's host through the
 * policy (TLS on top when [useTLS]), sends a HEAD request and completes with the reply's first
 * bytes, its status and the time until they came. [timeout] is in seconds.
 */
class KLAdapterTestTunnel(
    val factory: KLAdapterFactory,
    val url: URL,
    val timeout: Double,
    private val useTLS: Boolean = url.protocol.equals("https", ignoreCase = true),
    private val completion: KLAdapterTestTunnelCompletion? = null,
) : KLTCPSocketDelegate {
    companion object {
        /**
         * Codes carried by KLAdapterTestTunnelException for the failures this class raises itself.
         */
        private const val ERROR_TIMEOUT = 1
        private const val ERROR_CLOSED = 2
        private const val ERROR_BAD_REPLY = 3
        private const val ERROR_CANCELLED = 4
        private val CRLF = byteArrayOf(13, 10)

        /**
         * One daemon thread, shared by every tunnel, only fires timeouts; the timeout work itself
         * is a single call to fail.
         */
        private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.AdapterTestTunnel.timer").apply { isDaemon = true }
        }
    }

    var delegate: KLAdapterTestTunnelDelegate? = null

    /**
     * Guards socket, timeoutFuture, startNanos, reply and status transitions; delegate calls are
     * made outside it.
     */
    private val lock = Any()
    private var socket: KLTCPBaseSocket? = null
    private var timeoutFuture: ScheduledFuture<*>? = null
    private var startNanos = 0L
    /**
     * Grows with each read until a complete status line is present.
     */
    private var reply = ByteArray(0)

    /**
     * Volatile so status can be read without the lock.
     */
    @Volatile
    var status: KLAdapterTestTunnelStatus = KLAdapterTestTunnelStatus.Idle
        private set

    fun start() {
        val transport: KLTCPBaseSocket
        synchronized(lock) {
            // Only an Idle tunnel starts; start after a finish, including after cancel, returns
            // without doing anything.
            if (status != KLAdapterTestTunnelStatus.Idle) return
            startNanos = System.nanoTime()
            val policySocket = KLPolicyTCPSocket(factory)
            transport = if (useTLS) KLEXTLSSocket(policySocket, directCopy = false) else policySocket
            transport.delegate = this
            socket = transport
            // timeout is in seconds: 2.5 gives 2500 ms, and anything below 0.1, including 0 or a
            // negative value, is raised to 100 ms.
            timeoutFuture = timer.schedule(
                Runnable { fail(KLAdapterTestTunnelException(ERROR_TIMEOUT, "The test request timed out.")) },
                (timeout.coerceAtLeast(0.1) * 1000).toLong(),
                TimeUnit.MILLISECONDS,
            )
        }
        // The status update and its delegate call happen outside the lock, so a delegate can call
        // back into the tunnel.
        updateStatus(if (useTLS) KLAdapterTestTunnelStatus.ConnectingTLS else KLAdapterTestTunnelStatus.ConnectingAdapter)
        log(KLLogLevel.Verbose) { "Test tunnel via ${factory.name} to ${url.host}:${KLGroupProbeExpectation.portForProbeURL(url)} ${status.description}" }
        transport.connect(url.host, KLGroupProbeExpectation.portForProbeURL(url), useTLS, url.host, false, emptyList())
    }

    fun cancel() {
        // Cancel before start still settles: startNanos is 0, so the duration reports 0.0.
        finish(KLAdapterTestTunnelStatus.Cancelled, null, KLAdapterTestTunnelException(ERROR_CANCELLED, "The test was cancelled."), 0)
    }

    private fun updateStatus(next: KLAdapterTestTunnelStatus) {
        synchronized(lock) {
            // After a terminal status, later updates from socket callbacks are dropped, so the
            // delegate never sees a status after the outcome.
            if (status == KLAdapterTestTunnelStatus.Completed || status == KLAdapterTestTunnelStatus.Failed ||
                status == KLAdapterTestTunnelStatus.Cancelled
            ) return
            status = next
        }
        delegate?.adapterTestTunnelDidUpdateStatus(this, next)
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        updateStatus(KLAdapterTestTunnelStatus.Requesting)
        // url.file includes any query string; a URL with no path or query gives an empty string,
        // which becomes "/".
        val path = url.file.ifEmpty { "/" }
        val request = "HEAD $path HTTP/1.1\r\n" +
            "Host: ${KLGroupProbeExpectation.hostHeaderForProbeURL(url)}\r\n" +
            "User-Agent: KLNEKit\r\n" +
            "Accept: */*\r\n" +
            "Connection: close\r\n\r\n"
        socket.write(request.toByteArray(Charsets.US_ASCII))
        // A read is requested right after the write; each tcpSocketDidRead that still lacks a
        // status line asks for another.
        socket.read()
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) = Unit

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        val received = synchronized(lock) {
            // += builds a new array, and the returned snapshot is parsed outside the lock.
            reply += data
            reply
        }
        // Searches the whole buffer from 0 on every read, so a CRLF split across two reads is
        // still found.
        val lineEnd = received.indexOf(CRLF)
        if (lineEnd == null) {
            // Without a CRLF, the reply is abandoned once it reaches MAX_STATUS_LINE_BYTES instead
            // of buffering forever.
            if (received.size >= KLGroupProbeExpectation.MAX_STATUS_LINE_BYTES) {
                fail(KLAdapterTestTunnelException(ERROR_BAD_REPLY, "The reply has no status line."))
            } else {
                socket.read()
            }
            return
        }
        // "HTTP/1.1 204 No Content" gives 204.
        val fields = String(received, 0, lineEnd, Charsets.US_ASCII).split(" ")
        // "ICY 200 OK" is rejected because the first field lacks "HTTP/", and "HTTP/1.1 abc" is
        // rejected because the code is not a number.
        val statusCode = fields.getOrNull(1)?.takeIf { fields[0].startsWith("HTTP/") }?.toIntOrNull()
        if (statusCode == null) {
            fail(KLAdapterTestTunnelException(ERROR_BAD_REPLY, "The reply is not HTTP."))
            return
        }
        // Any parsed code, 4xx and 5xx included, completes with success true; the code itself is
        // passed on in statusCode.
        finish(KLAdapterTestTunnelStatus.Completed, received, null, statusCode)
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, failure: Exception?) {
        // A close before any status line counts as a failure; after a finish, the terminal check
        // drops this call.
        fail(failure ?: KLAdapterTestTunnelException(ERROR_CLOSED, "The connection closed before a reply."))
    }

    private fun fail(error: Exception) {
        finish(KLAdapterTestTunnelStatus.Failed, null, error, 0)
    }

    /** Settles the test once; later outcomes are dropped. */
    private fun finish(outcome: KLAdapterTestTunnelStatus, data: ByteArray?, error: Exception?, statusCode: Int) {
        val closing: KLTCPBaseSocket?
        val duration: Double
        synchronized(lock) {
            if (status == KLAdapterTestTunnelStatus.Completed || status == KLAdapterTestTunnelStatus.Failed ||
                status == KLAdapterTestTunnelStatus.Cancelled
            ) return
            status = outcome
            // Duration is in seconds: 1,500,000,000 ns after start gives 1.5.
            duration = if (startNanos == 0L) 0.0 else (System.nanoTime() - startNanos) / 1_000_000_000.0
            closing = socket
            socket = null
            // cancel(false) leaves an already running timeout alone; that timeout then hits the
            // terminal check and returns.
            timeoutFuture?.cancel(false)
            timeoutFuture = null
        }
        // The delegate is cleared before close so the socket's close callback does not come back
        // into this tunnel.
        closing?.delegate = null
        closing?.close()
        val result = KLAdapterTestTunnelResult(
            success = outcome == KLAdapterTestTunnelStatus.Completed,
            url = url,
            responseData = data,
            error = error,
            duration = duration,
            statusCode = statusCode,
        )
        log(KLLogLevel.Verbose) { "Test tunnel via ${factory.name} ${outcome.description} in ${"%.3f".format(duration)} s" }
        // The delegate gets the final status and then the result, both after the lock is released.
        delegate?.adapterTestTunnelDidUpdateStatus(this, outcome)
        delegate?.adapterTestTunnelDidComplete(this, result)
        // A cancelled test reports to its delegate only; the caller that cancelled it needs no answer.
        if (outcome != KLAdapterTestTunnelStatus.Cancelled) completion?.complete(result)
    }

    private fun log(level: KLLogLevel, message: () -> String) {
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller(message, level)
        }
    }
}
