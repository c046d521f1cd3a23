/*
 * Adapts an XHTTP session to the TCP socket interface. connect resolves the config and mode,
 * builds an uploader and starts a transport, and the transport's delegate callbacks move the state
 * from Connecting to Ready and then Closed. Each accepted write is copied into the uploader, and
 * its completion is held in a queue until the upload backlog falls to a limit. Downstream bytes
 * are buffered as chunks, paused and resumed by watermarks, and handed out one slice per read. A
 * single lock object is shared with the uploader and the transports, and the disconnect callback
 * fires at most once.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

/**
 * A [KLTCPBaseSocket] that carries its byte stream over XHTTP. Identity properties come from
 * the seed socket; the HTTP exchanges run on a [KLXHTTPTransport] picked by wire version
 * (HTTP/1.1, HTTP/2 or HTTP/3).
 */
class KLXHTTPSocket(

    private val seedSocket: KLTCPBaseSocket,
    initConfig: KLXHTTPConfig,
    private val fingerprint: String?,
    private val reality: Boolean = false,
    private val realityShortId: String? = null,
    private val realityPublicKey: String? = null,
    private val realitySNI: String? = null,
    private val realitySpiderX: String? = null,
    private val socketFactory: (() -> KLTCPBaseSocket?)? = null,
    private val routeKey: String? = null,
    private val underlyingProxyFactory: KLAdapterFactory? = null

) : KLTCPBaseSocket(), KLXHTTPTransportDelegate {

    /**
     * Replaced in connect by a host-resolved copy, whose useTLS and alpn are set before the mode
     * is chosen.
     */
    private var config = initConfig
    private val lock = Any()

    /**
     * Only moves forward, so connect runs at most once because it returns unless the state is
     * Idle.
     */
    private var state = State.Idle
    private var mode = KLXHTTPMode.Auto
    /**
     * Set by read and cleared after one delivery, so each read yields at most one
     * tcpSocketDidRead.
     */
    private var appReadPending = false
    /**
     * Once true, writes are dropped and later body, end and failure callbacks are ignored while
     * the buffered bytes drain to the app.
     */
    private var downstreamEnded = false
    private var downstreamPaused = false
    private var downstreamReady = false
    private var upstreamReady = false
    private var disconnectNotified = false
    /**
     * Each entry is the size and tag of an accepted write, reported in FIFO order by
     * releaseOwedWrites.
     */
    private val owedWrites = ArrayDeque<Pair<Int, Int?>>()
    private val inboundChunks = ArrayDeque<ByteArray>()
    /**
     * Counts unread bytes across all chunks; inboundHeadOffset is how much of the first chunk is
     * already consumed, so chunks of 100 and 50 bytes with offset 30 give 120.
     */
    private var inboundBytes = 0
    private var inboundHeadOffset = 0

    private var transport: KLXHTTPTransport? = null
    private var uploader: KLXHTTPUploader? = null
    /**
     * Stays empty in StreamOne mode; otherwise it is generated once per connect and used on
     * download, packet and stream-up requests.
     */
    private var sessionID = ""
    private var dialHost = ""
    private var dialPort = -1
    private var dialPeerName = ""
    private var dialSkipVerify = false
    private var dialTFO = false

    override val host get() = seedSocket.host
    override val port get() = seedSocket.port
    override val sourceAddressIsInsideTunnel get() = seedSocket.sourceAddressIsInsideTunnel
    override val sourceIPAddress get() = seedSocket.sourceIPAddress

    override val isClosed get() = state == State.Closed

    override fun connect(host: String, port: Int, enableTLS: Boolean, tlsSNI: String?, skipCertVerify: Boolean, alpn: List<String>) {
        synchronized(lock) {
            if (state != State.Idle) return
            state = State.Connecting

            dialHost = host; dialPort = port
            // A null or blank SNI falls back to the dial host.
            dialPeerName = (tlsSNI?.takeIf { it.isNotBlank() }) ?: host
            dialSkipVerify = skipCertVerify
            // Under REALITY a configured REALITY SNI takes precedence for host resolution.
            val sniForSum = (if (reality) realitySNI else null)?.takeIf { it.isNotEmpty() } ?: dialPeerName
            config = config.configByResolvingHost(sniForSum)
            // REALITY always rides on TLS.
            config.useTLS = enableTLS || reality
            config.alpn = alpn
            mode = config.resolvedModeForREALITY(reality)

            // The second argument is false only in PacketUp mode; the callbacks route uploads and
            // drain notices back into this socket.
            val u = KLXHTTPUploader(config, mode != KLXHTTPMode.PacketUp, lock)
            uploader = u
            u.packetSender = { data, sequence -> sendUploadPacket(data, sequence) }
            u.streamWriter = { data -> writeUploadStream(data) }
            u.onDrain = { releaseOwedWrites() }

            if (mode != KLXHTTPMode.StreamOne) sessionID = KLXHTTPRequestBuilder.generateSessionID()
            startTransport(enableTLS)
        }
    }

    // MARK: - I/O

    override fun read(toData: ByteArray) = read(null as Long?)

    /**
     * The length is ignored; if nothing is buffered, the request stays pending until body bytes
     * arrive.
     */
    override fun read(length: Long?) {
        synchronized(lock) {
            if (state != State.Ready) return
            appReadPending = true
            deliverInboundIfRequested()
        }
    }

    override fun write(data: ByteArray) = write(data, null)

    // Write completion is reported once the upload backlog allows it (see releaseOwedWrites).
    override fun write(data: ByteArray, tag: Int?) {
        // Empty writes get no tcpSocketDidWrite callback.
        if (data.isEmpty()) return
        val copy = data.copyOf()
        synchronized(lock) {
            // Writes before Ready, after close or after the downstream ends are dropped without a
            // completion.
            if (state != State.Ready || downstreamEnded) return
            val u = uploader ?: return
            // A refused enqueue fails the whole socket.
            if (!u.enqueue(copy)) failWithError(bufferOverflowError()) else {
                owedWrites.addLast(Pair(copy.size, tag))
                releaseOwedWrites()
            }
        }
    }

    override fun close() {
        synchronized(lock) {
            if (state == State.Closed) return
            // Drained before the state becomes Closed, because sendUploadPacket and
            // writeUploadStream return early once it is Closed.
            uploader?.drainImmediately()
            state = State.Closed
            owedWrites.clear()
            uploader?.stop()
            if (mode != KLXHTTPMode.PacketUp) transport?.finishUpstreamBody()
            transport?.close()
            notifyDisconnectWithError(null)
        }
    }

    private fun bufferOverflowError(): Exception = IllegalStateException("KLXHTTPSocket: XHTTP buffer exceeded its limit")

    private fun statusError(statusCode: Int): Exception =
        IllegalStateException("KLXHTTPSocket: XHTTP server answered $statusCode")

    // MARK: - Transport

    // Builds the transport for the negotiated wire version and starts the download request.
    private fun startTransport(enableTLS: Boolean) {
        // StreamOne uses one request for both directions; the other modes key the download on the
        // session ID.
        val downloadRequest = when (mode) {
            KLXHTTPMode.StreamOne -> KLXHTTPRequestBuilder.streamOneRequest(config)
            else -> KLXHTTPRequestBuilder.downstreamRequest(config, sessionID)
        }
        val wire = wireVersionForTLS(enableTLS)
        val proxy = when (wire) {
            WIRE_HTTP3 ->
                if (routeKey != null && underlyingProxyFactory === null) {
                    // A routed upstream without a factory has no way to carry QUIC.
                    failWithError(IllegalStateException(
                        "KLXHTTPSocket: XHTTP over HTTP/3 has an upstream but no policy to carry QUIC"))
                    // failWithError has already closed the socket and notified the delegate, and
                    // transport stays null.
                    return
                } else KLXHTTPH3Transport(lock, dialHost, dialPort,
                    config.downloadHost, config.downloadPort,
                    dialPeerName, dialSkipVerify, underlyingProxyFactory)
            WIRE_HTTP2 -> KLXHTTPH2Transport(seedSocket, lock, config, socketFactory, routeKey)
            else -> KLXHTTPH1Transport(seedSocket, lock, socketFactory)
        }
        val t = proxy
        // Delegate and field are set before start, so early callbacks pass the identity check
        // against this.transport.
        t.delegate = this
        transport = t
        t.start(
            dialHost, dialPort,
            config.downloadHost, config.downloadPort,
            enableTLS, dialPeerName, dialSkipVerify,
            fingerprint, reality,
            realityShortId, realityPublicKey,
            realitySNI, realitySpiderX,
            dialTFO, downloadRequest
        )
    }

    private fun wireVersionForTLS(enableTLS: Boolean) = wireVersion(enableTLS, reality, config.alpn)

    private fun sendUploadPacket(data: ByteArray, sequence: Long) {
        if (state == State.Closed) return
        // Each packet is its own request, carrying its sequence number.
        val request = KLXHTTPRequestBuilder.packetRequest(config, sessionID, sequence, data)
        transport?.sendUploadPacket(request)
    }

    private fun writeUploadStream(data: ByteArray) {
        if (state == State.Closed) return
        transport?.writeUpstreamBody(data)
    }

    // MARK: - Transport delegate

    override fun xhttpTransportDownstreamDidReceiveStatus(transport: KLXHTTPTransport, statusCode: Int) {
        // Callbacks from any transport other than the current one are ignored.
        if (transport !== this.transport) return
        // Any status other than 200 fails the socket. A warning is logged only when the file log
        // level admits warnings and a log section is enabled.
        if (statusCode != 200) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "[XHTTP] download request rejected with status $statusCode" }, level)
            }
            failWithError(statusError(statusCode))
            return
        }
        downstreamReady = true
        if (mode == KLXHTTPMode.StreamOne) {
            markReadyIfPossible()
            return
        }
        // In StreamUp the last argument is true when the wire is HTTP/1.1; in PacketUp a null
        // request is passed.
        val up = if (mode == KLXHTTPMode.StreamUp) {
            KLXHTTPRequestBuilder.streamUpRequest(config, sessionID, wireVersionForTLS(config.useTLS) == WIRE_HTTP1)
        } else null
        this.transport?.openUpstreamWithRequest(up)
    }

    override fun xhttpTransportDownstreamDidReceiveBody(transport: KLXHTTPTransport, data: ByteArray) {
        if (transport !== this.transport || data.isEmpty()) return
        if (state == State.Closed || downstreamEnded) return
        // The limit minus the buffered count avoids overflowing the sum, for example 8388000
        // buffered against 8388608 leaves 608 bytes, so a 1000-byte chunk fails.
        if (data.size > MAXIMUM_INBOUND_BUFFER_BYTES - minOf(inboundBytes, MAXIMUM_INBOUND_BUFFER_BYTES)) {
            failWithError(bufferOverflowError()); return
        }
        inboundChunks.addLast(data.copyOf()); inboundBytes += data.size
        updateDownstreamPause()
        deliverInboundIfRequested()
    }

    // A clean end still flushes bytes already received and queued locally.
    override fun xhttpTransportDownstreamDidEnd(transport: KLXHTTPTransport) {
        if (transport !== this.transport || state == State.Closed || downstreamEnded) return
        // An end with nothing buffered closes the socket with no error. Otherwise the socket stays
        // Ready until deliverInboundIfRequested empties the buffer.
        if (inboundBytes == 0) failWithError(null) else {
            downstreamEnded = true; owedWrites.clear(); uploader?.stop(); transport.forceClose()
        }
    }

    override fun xhttpTransportUpstreamDidBecomeReady(transport: KLXHTTPTransport) {
        if (transport !== this.transport) return; upstreamReady = true; markReadyIfPossible()
    }

    override fun xhttpTransportUpstreamDidDrain(transport: KLXHTTPTransport) {
        if (transport !== this.transport) return; releaseOwedWrites()
    }

    override fun xhttpTransportDidCompleteUploadPacket(transport: KLXHTTPTransport) {
        if (transport === this.transport) uploader?.acknowledgePacket()
    }

    override fun xhttpTransportDidFailWithError(transport: KLXHTTPTransport, error: Exception?) {
        // After the downstream ends, transport failures, including any from forceClose, are
        // ignored so the buffered bytes still reach the app.
        if (transport !== this.transport || downstreamEnded) return; failWithError(error)
    }

    // MARK: - State

    private fun markReadyIfPossible() {
        // StreamOne needs only the downstream; other modes also wait for upstreamReady.
        if (state != State.Connecting || !downstreamReady) return
        if (mode == KLXHTTPMode.StreamOne || upstreamReady) {
            state = State.Ready; delegate?.tcpSocketDidConnect(this)
        }
    }

    private fun deliverInboundIfRequested() {
        if (!appReadPending || inboundBytes == 0) return
        // With 300000 bytes buffered, 131072 are delivered and 168928 remain.
        val count = minOf(inboundBytes, INBOUND_DELIVERY_BYTES)
        val out = ByteArray(count)
        var filled = 0
        // This relies on inboundBytes matching the queued chunk contents.
        while (filled < count) {
            val chunk = inboundChunks.first()
            val take = minOf(chunk.size - inboundHeadOffset, count - filled)
            chunk.copyInto(out, filled, inboundHeadOffset, inboundHeadOffset + take)
            filled += take; inboundHeadOffset += take
            if (inboundHeadOffset == chunk.size) { inboundChunks.removeFirst(); inboundHeadOffset = 0 }
        }
        inboundBytes -= count; appReadPending = false
        // Consumption is reported only while the downstream is live, and then the pause is
        // re-evaluated.
        if (!downstreamEnded) { transport?.downstreamDidConsumeBytes(count); updateDownstreamPause() }
        delegate?.tcpSocketDidRead(this, out)
        // The downstream has ended; once the buffer is empty the socket is done.
        if (downstreamEnded && inboundBytes == 0 && state != State.Closed) {
            state = State.Closed; owedWrites.clear(); notifyDisconnectWithError(null)
        }
    }

    private fun updateDownstreamPause() {
        // Hysteresis: pause at 262144 or more, resume at 131072 or less, and hold the current
        // state in between.
        if (!downstreamPaused && inboundBytes >= INBOUND_HIGH_WATERMARK_BYTES) {
            downstreamPaused = true; transport?.setDownstreamPaused(true)
        } else if (downstreamPaused && inboundBytes <= INBOUND_LOW_WATERMARK_BYTES) {
            downstreamPaused = false; transport?.setDownstreamPaused(false)
        }
    }

    private fun uploadBacklog() = (uploader?.pendingBytes ?: 0) + (transport?.bufferedUpstreamBytes ?: 0)

    private fun releaseOwedWrites() {
        synchronized(lock) {
            // Completions stop while the backlog exceeds 1048576 bytes or the socket is not Ready,
            // and they resume on a transport drain or the uploader's onDrain.
            while (owedWrites.isNotEmpty() && state == State.Ready && uploadBacklog() <= WRITE_BACKLOG_LIMIT_BYTES) {
                val (size, tag) = owedWrites.removeFirst(); delegate?.tcpSocketDidWrite(this, size, tag)
            }
        }
    }

    private fun failWithError(error: Exception?) {
        synchronized(lock) {
            // Later failures after the first are no-ops.
            if (state == State.Closed) return
            state = State.Closed; owedWrites.clear(); uploader?.stop(); transport?.forceClose(); notifyDisconnectWithError(error)
        }
    }

    private fun notifyDisconnectWithError(error: Exception?) {
        if (disconnectNotified) return
        disconnectNotified = true
        delegate?.tcpSocketDidClose(this, error)
    }

    // MARK: - Parameters

    companion object {
        /**
         * These codes are only compared within this class.
         */
        private const val WIRE_HTTP1 = 1; private const val WIRE_HTTP2 = 2; private const val WIRE_HTTP3 = 3
        const val WRITE_BACKLOG_LIMIT_BYTES = 1048576
        const val INBOUND_DELIVERY_BYTES = 131072
        const val INBOUND_LOW_WATERMARK_BYTES = 131072
        const val INBOUND_HIGH_WATERMARK_BYTES = 262144

        // REALITY → HTTP/2; no TLS → HTTP/1.1; with TLS a single "http/1.1" ALPN selects
        // HTTP/1.1 and a single "h3" selects HTTP/3; anything else falls back to HTTP/2.
        private fun wireVersion(enableTLS: Boolean, reality: Boolean, tlsAlpn: List<String>): Int {
            if (reality) return WIRE_HTTP2
            if (!enableTLS) return WIRE_HTTP1
            // An empty or multi-entry list such as h2 plus http/1.1 falls through to HTTP/2.
            if (tlsAlpn.size == 1) {
                if (tlsAlpn.last().equals("http/1.1", ignoreCase = true)) return WIRE_HTTP1
                if (tlsAlpn.last().equals("h3", ignoreCase = true)) return WIRE_HTTP3
            }
            return WIRE_HTTP2
        }

        /**
         * Lets callers test the HTTP/3 choice without building a socket.
         */
        fun speaksHTTP3(enableTLS: Boolean, reality: Boolean, alpn: List<String>) =
            wireVersion(enableTLS, reality, alpn) == WIRE_HTTP3

        // Upper bound on buffered inbound bytes; smaller on Android.
        val MAXIMUM_INBOUND_BUFFER_BYTES = if (KLXHTTPUploader.isAndroidRuntime()) 8388608 else 33554432
    }

    enum class State { Idle, Connecting, Ready, Closed }
}
