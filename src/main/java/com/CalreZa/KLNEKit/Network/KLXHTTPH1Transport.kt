/*
 * Carries an XHTTP session over HTTP/1.1 with up to two KLXHTTPConnection objects that share one
 * lock. start() stores the TLS settings and dials the downstream connection on the seed socket.
 * openUpstreamWithRequest later reuses those settings to dial a single upstream connection on a
 * fresh socket, so it must come after start. Connection callbacks are sorted by comparing the
 * connection's identity with downstream and upstream, then passed on to the transport delegate.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket

/**
 * XHTTP transport over HTTP/1.1.
 *
 * The downstream connection carries the download. Upload packets go over a
 * separate upstream connection once [openUpstreamWithRequest] has opened
 * one; until then body uploads use the downstream connection.
 */
class KLXHTTPH1Transport internal constructor(
    private val seedSocket: KLTCPBaseSocket,
    private val sharedLock: Any,
    private val socketFactory: (() -> KLTCPBaseSocket?)? = null
) : KLXHTTPTransport, KLXHTTPConnectionDelegate {

    override var delegate: KLXHTTPTransportDelegate? = null

    /**
     * These fields are filled in by start() and reused when the upstream connection is built.
     */
    private var host: String = ""
    private var port: Int = -1
    private var useTLS: Boolean = false
    private var peerName: String = ""
    private var skipVerify: Boolean = false
    private var fingerprint: String? = null
    private var tfo: Boolean = false
    private var closed = false

    private var upstream: KLXHTTPConnection? = null
    private var downstream: KLXHTTPConnection? = null

    override val addressSocket: KLTCPBaseSocket? get() = downstream?.socket

    override fun start(
        host: String,
        port: Int,
        targetHost: String?,
        targetPort: Int,
        enableTLS: Boolean,
        tlsSni: String?,
        tlsSkipCertVerify: Boolean,
        tlsUtlsFingerprint: String?,
        reality: Boolean,
        realityShortId: String?,
        realityPublicKey: String?,
        realitySNI: String?,
        realitySpiderX: String?,
        tfoEnabled: Boolean,
        downstreamRequest: KLXHTTPRequest
    ) {
        this.host = host
        this.port = port
        this.useTLS = enableTLS
        // An empty or null SNI falls back to the host, e.g. tlsSni "" with host "a" gives peerName
        // "a".
        this.peerName = tlsSni?.takeIf { it.isNotEmpty() } ?: host
        this.skipVerify = tlsSkipCertVerify
        this.fingerprint = tlsUtlsFingerprint
        this.tfo = tfoEnabled

        // Only downstream dials the target: with targetPort 0 and targetHost null, it dials
        // host:port, while upstream always dials host:port.
        val dialHost = targetHost?.ifEmpty { host } ?: host
        val dialPort = if (targetPort > 0) targetPort else port

        val connection = KLXHTTPConnection(
            injectedSocket = seedSocket,
            host = dialHost,
            port = dialPort,
            enableTLS = enableTLS,
            peerName = peerName,
            skipVerify = skipVerify,
            fingerprint = fingerprint,
            tfo = tfoEnabled,
            initialRequest = downstreamRequest,
            sharedLock = sharedLock
        )
        connection.delegate = this
        downstream = connection
        connection.connect()
    }

    override fun openUpstreamWithRequest(request: KLXHTTPRequest?) {
        synchronized(sharedLock) {
            // Only one upstream is ever created; later calls, and calls after close, do nothing.
            if (upstream != null || closed) return
            val connection = KLXHTTPConnection(
                injectedSocket = null,
                host = host,
                port = port,
                enableTLS = useTLS,
                peerName = peerName,
                skipVerify = skipVerify,
                fingerprint = fingerprint,
                tfo = tfo,
                initialRequest = request,
                sharedLock = sharedLock,
                socketFactory = socketFactory ?: { KLTCPSocket() }
            )
            connection.delegate = this
            upstream = connection
            connection.connect()
        }
    }

    /**
     * Until an upstream exists, body bytes go out as chunks on the downstream connection.
     */
    override fun writeUpstreamBody(data: ByteArray) {
        (upstream ?: downstream)?.writeBodyChunk(data)
    }

    override fun finishUpstreamBody() {
        (upstream ?: downstream)?.finishBody()
    }

    /**
     * Upload packets are sent only once an upstream exists; before that, they are dropped.
     */
    override fun sendUploadPacket(request: KLXHTTPRequest) {
        upstream?.sendRequest(request)
    }

    override fun setDownstreamPaused(paused: Boolean) {
        downstream?.setReadPaused(paused)
    }

    override val bufferedUpstreamBytes: Int
        get() = synchronized(sharedLock) { uploadConnection?.unconfirmedBytes ?: 0 }

    override fun close() {
        synchronized(sharedLock) {
            if (closed) return
            closed = true
            // Each connection sets its own closed flag here, so its later socket close callback
            // does not turn into a failure report.
            upstream?.close()
            downstream?.close()
        }
    }

    override fun forceClose() = close()

    private val uploadConnection: KLXHTTPConnection?
        get() = upstream ?: downstream

    // ── KLXHTTPConnectionDelegate ──────────────────────────────────

    override fun xhttpConnectionDidConnect(connection: KLXHTTPConnection) {
        // Only the upstream's readiness is reported; the downstream connect stays silent.
        if (connection === upstream) delegate?.xhttpTransportUpstreamDidBecomeReady(this)
    }

    override fun xhttpConnectionDidReceiveHead(
        connection: KLXHTTPConnection,
        statusCode: Int,
        headers: Map<String, List<String>>
    ) {
        if (connection === downstream) {
            delegate?.xhttpTransportDownstreamDidReceiveStatus(this, statusCode)
        } else if (statusCode != 200) {
            delegate?.xhttpTransportDidFailWithError(
                this,
                IllegalStateException(
                    "KLXHTTPH1Transport: XHTTP upload rejected with status $statusCode"
                )
            )
        }
    }

    override fun xhttpConnectionDidReceiveBody(connection: KLXHTTPConnection, data: ByteArray) {
        if (connection === downstream) {
            delegate?.xhttpTransportDownstreamDidReceiveBody(this, data)
        }
        // Upstream response bodies are ignored.
    }

    override fun xhttpConnectionDidDrain(connection: KLXHTTPConnection) {
        // Only drains of the connection carrying the upload are reported.
        if (connection === uploadConnection) delegate?.xhttpTransportUpstreamDidDrain(this)
    }

    override fun xhttpConnectionDidCompleteResponse(connection: KLXHTTPConnection) {
        // Any completion that does not come from upstream is treated as the end of the download.
        if (connection === upstream) {
            // The response to an upload packet has completed.
            delegate?.xhttpTransportDidCompleteUploadPacket(this)
        } else {
            delegate?.xhttpTransportDownstreamDidEnd(this)
        }
    }

    override fun xhttpConnectionDidFailWithError(connection: KLXHTTPConnection, error: Exception?) {
        // Failures from either connection are passed on unless the transport has already been
        // closed.
        if (!closed) delegate?.xhttpTransportDidFailWithError(this, error)
    }
}
