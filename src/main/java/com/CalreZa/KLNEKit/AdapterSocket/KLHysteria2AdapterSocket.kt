/*
 * Carries one proxied TCP connection to a Hysteria2 server, either over an already pooled mux
 * stream or over a QUIC socket it dials itself. On the dial path, openSocket connects,
 * quicSocketDidConnect sends the HTTP/3 setup and auth request, and quicSocketDidRead parses the
 * auth reply. Once startAdapter has set chosen, sendTcpRequest opens a data stream whose relay
 * response is parsed before any payload is forwarded. After authentication,
 * connectionAdoptionHandler may hand the QUIC connection to a pool, and that pool then decides how
 * the data stream is released. Every close path ends in finishDisconnect, so the delegate gets at
 * most one didDisconnect.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLHysteria2PooledConnection
import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLHysteria2Protocol
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStreamDelegate
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketProvider

/**
 * A non-null poolStream selects the pooled path, which skips the QUIC handshake entirely.
 * skipVerify is passed to the socket as certificateTrusted, and the factory is called once per
 * dial.
 */
class KLHysteria2AdapterSocket(
    private val host: String,
    private val port: Int,
    private val auth: String,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String>,
    private val upMbps: Int = 0,
    private val downMbps: Int = 0,
    private val poolStream: KLMuxStream? = null,
    private val quicSocketFactory: () -> KLQUICSocket = { KLQUICSocketProvider.create() }
) : KLAdapterSocket(), KLQUICSocketDelegate, KLMuxStreamDelegate {

    // Snapshot of KLConnectionPoolManager.networkGeneration taken just before dialing and passed
    // to the adoption handler; it stays 0 on the pooled path.
    var networkGenerationAtDial: Long = 0
        private set
    private var quicSocket: KLQUICSocket? = null
    // Set by muxStreamDidBecomeReady and checked together with chosen and Established in
    // notifyPoolReadyIfPossible.
    private var poolStreamReady = false
    // Ensures didBecomeReadyToForward fires once on the pooled path, even though both startAdapter
    // and muxStreamDidBecomeReady can trigger it.
    private var readyNotified = false
    // Read and written only under terminationLock inside finishDisconnect.
    private var disconnectNotified = false
    private val terminationLock = Any()
    // Called once after a successful auth; an exception becomes null through runCatching, and then
    // this adapter keeps sole ownership of its QUIC connection.
    var connectionAdoptionHandler: ((KLQUICSocket, KLHysteria2AdapterSocket, Long) -> KLHysteria2PooledConnection?)? = null
    private var adoptedPool: KLHysteria2PooledConnection? = null

    private var internalStatus: Status = Status.Invalid
    // A value of -1 means the stream is not open yet or has already been released, and the read,
    // write and close handlers all compare against it.
    private var authRequestStreamId: Long = -1
    private var dataStreamId: Long = -1
    // Grows across reads until parseAuthResponse decides, capped at 65536 bytes.
    private var authResponseBuffer = ByteArray(0)
    // Bytes accumulated while searching for the response status.
    private var tcpResponseBuffer = ByteArray(0)
    // Gates readData on the direct path; on the pooled path it is set when the mux stream reports
    // ready.
    private var tcpResponseParsed = false

    enum class Status {
        Invalid,
        Authenticating,
        Forwarding
    }

    override val supportsUnderlyingProxy: Boolean get() = true

    init {
        if (poolStream != null) {
            // Pooled-stream adapters are flagged as multiplexed from construction on.
            isMultiplexed = true
        }
    }

    override fun initInternalSocket() {
        // No-op for this socket type
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        if (isCancelled()) {
            return
        }

        // No handshake is needed here, so both statuses jump to Established/Forwarding before
        // open(). The status check after open() skips didConnect if open() already closed the
        // stream through muxStreamDidClose.
        poolStream?.let { pooled ->
            pooled.delegate = this
            pooled.session = session
            internalStatus = Status.Forwarding
            status = KLSocketStatus.Established
            if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Hysteria2 adapter using pooled stream" }, KLLogLevel.Verbose)
            }
            pooled.open()
            if (status == KLSocketStatus.Established) delegate?.didConnect(this)
            return
        }

        // Proxy and delegate are attached before connect so that no callback is missed.
        val socket = quicSocketFactory()
        socket.setUnderlyingProxy(underlyingProxyFactory)
        socket.delegate = this
        quicSocket = socket

        // Without a QUIC runtime the adapter tears itself down immediately instead of dialing.
        if (!socket.isAvailable) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Policy type Hysteria2 is parsed but QUIC runtime is not available" },
                    KLLogLevel.Warning
                )
            }
            disconnect()
            return
        }

        internalStatus = Status.Authenticating
        networkGenerationAtDial = KLConnectionPoolManager.networkGeneration
        // SNI falls back to host when peerName is null, and an empty ALPN list becomes h3.
        socket.connect(
            host = host,
            port = port,
            sni = peerName ?: host,
            certificateTrusted = skipVerify,
            alpn = alpn.ifEmpty { listOf("h3") },
        )
    }

    override fun quicSocketDidConnect(socket: KLQUICSocket) {
        sendHttp3Auth(socket)
    }

    // Opens three unidirectional streams and one bidirectional stream; any negative id aborts the
    // whole connection. The leading 0x00 byte marks the first stream as the HTTP/3 control stream,
    // and the auth headers carry auth and downMbps.
    private fun sendHttp3Auth(socket: KLQUICSocket) {
        val controlStreamId = socket.openUnidirectionalStream()
        val encoderStreamId = socket.openUnidirectionalStream()
        val decoderStreamId = socket.openUnidirectionalStream()
        authRequestStreamId = socket.openBidirectionalStream()

        if (controlStreamId < 0 || encoderStreamId < 0 || decoderStreamId < 0 || authRequestStreamId < 0) {
            disconnect()
            return
        }

        socket.writeData(byteArrayOf(0x00) + KLHysteria2Protocol.settingsFrame(), controlStreamId, null)
        socket.writeData(KLHysteria2Protocol.qpackEncoderStream(), encoderStreamId, null)
        socket.writeData(KLHysteria2Protocol.qpackDecoderStream(), decoderStreamId, null)
        socket.writeData(KLHysteria2Protocol.authHeadersFrame(auth, downMbps), authRequestStreamId, null)
    }

    override fun quicSocketDidRead(socket: KLQUICSocket, streamId: Long, data: ByteArray) {
        if (internalStatus == Status.Authenticating && streamId == authRequestStreamId) {
            // Written as a subtraction so the sum cannot overflow: with 60000 buffered bytes, a
            // 6000-byte chunk gives 6000 > 5536 and disconnects.
            if (data.size > 65536 - authResponseBuffer.size) {
                disconnect()
                return
            }
            authResponseBuffer += data
            // Incomplete keeps buffering for the next read; Failure tears the adapter down.
            when (KLHysteria2Protocol.parseAuthResponse(authResponseBuffer)) {
                KLHysteria2Protocol.AuthParseResult.Incomplete -> {}
                KLHysteria2Protocol.AuthParseResult.Failure -> disconnect()
                is KLHysteria2Protocol.AuthParseResult.Success -> {
                    internalStatus = Status.Forwarding
                    status = KLSocketStatus.Established
                    authResponseBuffer = ByteArray(0)
                    // Adoption happens before didConnect, so later release paths already know
                    // whether a pool owns the connection.
                    adoptedPool = runCatching {
                        connectionAdoptionHandler?.invoke(socket, this, networkGenerationAtDial)
                    }.getOrNull()
                    delegate?.didConnect(this)
                    // If startAdapter ran during authentication, the relay request goes out now;
                    // otherwise startAdapter sends it later.
                    if (chosen) sendTcpRequest()
                }
            }
            return
        }

        if (internalStatus == Status.Forwarding && streamId == dataStreamId) {
            if (!tcpResponseParsed) {
                // Same overflow-safe bound as the auth buffer, using MAX_RELAY_RESPONSE_BYTES.
                if (data.size > KLHysteria2Protocol.MAX_RELAY_RESPONSE_BYTES - tcpResponseBuffer.size) {
                    disconnect()
                    return
                }
                tcpResponseBuffer += data
                when (val result = KLHysteria2Protocol.parseTcpResponse(tcpResponseBuffer)) {
                    KLHysteria2Protocol.TcpParseResult.Incomplete -> {}
                    KLHysteria2Protocol.TcpParseResult.Failure -> disconnect()
                    is KLHysteria2Protocol.TcpParseResult.Success -> {
                        tcpResponseParsed = true
                        tcpResponseBuffer = ByteArray(0)
                        // From here on, data arrives only after readData calls requestStreamRead,
                        // which gives the delegate backpressure.
                        socket.setStreamReadOnDemand(streamId, true)
                        delegate?.didBecomeReadyToForward(this)
                        // Bytes that arrived in the same chunk as the response are payload, so
                        // they are counted and delivered at once.
                        if (result.remaining.isNotEmpty()) {
                            delegate?.recordDataLength(result.remaining.size.toLong(), false)
                            delegate?.didRead(result.remaining, this)
                        }
                    }
                }
            } else {
                delegate?.recordDataLength(data.size.toLong(), false)
                delegate?.didRead(data, this)
            }
        }
    }

    override fun quicSocketDidWrite(socket: KLQUICSocket, streamId: Long, identifier: Int?) {
        // Writes on the setup and auth streams are not reported; only data-stream writes complete
        // a delegate write.
        if (internalStatus == Status.Forwarding && streamId == dataStreamId) {
            delegate?.didWrite(null, this)
        }
    }

    /**
     * Common teardown gate shared by [quicSocketDidClose] (connection-level
     * close), [quicSocketDidCloseStream] (stream-level close) and the pooled
     * stream close path.
     *
     * The `terminationLock` ensures exactly one `didDisconnect` per socket.
     */
    private fun finishDisconnect() {
        val completion: KLSocketDelegate?
        synchronized(terminationLock) {
            // A repeated call after the first notification does nothing.
            if (status == KLSocketStatus.Closed && disconnectNotified) {
                return
            }

            status = KLSocketStatus.Closed
            internalStatus = Status.Invalid
            // Detaches from the mux stream so that no further mux callbacks reach this adapter.
            poolStream?.delegate = null
            completion = if (disconnectNotified) {
                null
            } else {
                disconnectNotified = true
                delegate
            }
        }

        // Called outside the lock so the delegate can re-enter without deadlocking.
        completion?.didDisconnect(this)
    }

    override fun quicSocketDidClose(socket: KLQUICSocket, cause: Exception?) {
        // Ignores events from any socket other than the current one.
        if (socket != quicSocket) return
        // The connection is gone, so the seed stream is released with keepOpen false; with
        // dataStreamId already -1 the pool gets that value.
        adoptedPool?.releaseSeed(this, dataStreamId, keepOpen = false)
        dataStreamId = -1
        finishDisconnect()
    }

    /**
     * Stream-level close handler.
     *
     *  • `streamId == authRequestStreamId` during `Authenticating`: the server
     *     closed the auth-request stream before answering; the connection is
     *     closed and the adapter torn down.
     *  • `streamId == dataStreamId` during `Forwarding`: the stream is released
     *     to the adopted pool (or closed with our own connection) and the
     *     adapter is torn down through [finishDisconnect].
     *
     * Other streams are not tracked here.
     */
    override fun quicSocketDidCloseStream(
        socket: KLQUICSocket,
        streamId: Long,
        cause: Exception?,
    ) {
        if (socket != quicSocket) return
        when {
            internalStatus == Status.Authenticating && streamId == authRequestStreamId -> {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "Hysteria2 server closed the authentication stream before answering it" },
                        KLLogLevel.Warning
                    )
                }
                // Passing -1 makes closeOwnConnection skip closeStream and drop only the
                // connection.
                closeOwnConnection(socket, streamId = -1L)
                finishDisconnect()
            }
            internalStatus == Status.Forwarding && streamId == dataStreamId -> {
                dataStreamId = -1
                // The connection is closed here when adoptedPool is null or when the release call
                // yields null.
                adoptedPool?.releaseSeed(this, streamId, keepOpen = false)
                    ?: closeOwnConnection(socket, streamId)
                finishDisconnect()
            }
        }
    }

    // Pooled reads go to the mux stream; direct reads are requested only once the relay response
    // is parsed and a data stream exists.
    override fun readData() {
        if (isCancelled()) {
            return
        }
        poolStream?.let { pooled ->
            pooled.requestRead()
            return
        }
        if (tcpResponseParsed && dataStreamId >= 0L) {
            quicSocket?.requestStreamRead(dataStreamId)
        }
    }

    // Writes made before Forwarding or after the stream closed are dropped silently; bytes are
    // counted as sent before they are handed on.
    override fun write(data: ByteArray, identifier: Int?) {
        poolStream?.let { pooled ->
            if (isCancelled() || internalStatus != Status.Forwarding || !pooled.isOpen) {
                return
            }
            delegate?.recordDataLength(data.size.toLong(), true)
            pooled.write(data)
            return
        }
        if (isCancelled() || internalStatus != Status.Forwarding || dataStreamId < 0) {
            return
        }
        delegate?.recordDataLength(data.size.toLong(), true)
        quicSocket?.writeData(data, dataStreamId, identifier)
    }

    override fun disconnect() {
        // Disconnecting twice does nothing, because the status check makes the second call return
        // early.
        if (status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed) {
            return
        }

        status = KLSocketStatus.Disconnecting
        // Pooled teardown finishes later, when muxStreamDidClose calls finishDisconnect.
        poolStream?.let { pooled ->
            pooled.close()
            return
        }
        // An adopted pool keeps the QUIC connection alive (keepOpen true), so teardown finishes
        // right away without closing the socket.
        adoptedPool?.let { pool ->
            val streamId = dataStreamId
            dataStreamId = -1
            pool.releaseSeed(this, streamId, keepOpen = true)
            finishDisconnect()
            return
        }
        quicSocket?.disconnect()
        super.disconnect()
    }

    override fun muxStreamDidBecomeReady(stream: KLMuxStream) {
        // A ready signal from another stream, or one that arrives after close, is ignored.
        if (stream !== poolStream || status == KLSocketStatus.Closed) return
        poolStreamReady = true
        tcpResponseParsed = true
        notifyPoolReadyIfPossible()
    }

    override fun muxStreamDidRead(stream: KLMuxStream, data: ByteArray) {
        if (stream !== poolStream || internalStatus != Status.Forwarding) return
        if (data.isNotEmpty()) {
            delegate?.recordDataLength(data.size.toLong(), false)
            delegate?.didRead(data, this)
        }
    }

    override fun muxStreamDidWrite(stream: KLMuxStream, identifier: Int?) {
        if (stream === poolStream && internalStatus == Status.Forwarding) delegate?.didWrite(null, this)
    }

    override fun muxStreamDidClose(stream: KLMuxStream, cause: Exception?) {
        if (stream === poolStream) finishDisconnect()
    }

    private fun notifyPoolReadyIfPossible() {
        // All four conditions must hold: for example, ready before startAdapter returns early with
        // chosen false, and startAdapter calls this again later.
        if (!chosen || !poolStreamReady || readyNotified || status != KLSocketStatus.Established) return
        readyNotified = true
        delegate?.didBecomeReadyToForward(this)
    }

    // Marks the adapter chosen, then sends the relay request only if authentication has finished;
    // otherwise quicSocketDidRead sends it.
    override fun startAdapter() {
        chosen = true
        if (poolStream != null) {
            notifyPoolReadyIfPossible()
            return
        }
        if (internalStatus == Status.Forwarding) {
            sendTcpRequest()
        }
    }

    private fun sendTcpRequest() {
        // Guards against a second relay request when both startAdapter and the auth handler reach
        // this method.
        if (dataStreamId >= 0) {
            return
        }
        // Missing session data, a missing host or port, or a port of 0 or less returns without
        // opening a stream or disconnecting.
        val session = session ?: return
        val targetHost = session.host ?: return
        val targetPort = session.port ?: return
        if (targetPort <= 0) {
            return
        }
        val socket = quicSocket ?: return
        dataStreamId = socket.openBidirectionalStream()
        if (dataStreamId < 0) {
            disconnect()
            return
        }
        // The stream is registered with the pool before the request is written.
        adoptedPool?.registerSeedStream(this, dataStreamId)
        socket.writeData(KLHysteria2Protocol.tcpRequest(targetHost, targetPort), dataStreamId, null)
    }

    private fun closeOwnConnection(socket: KLQUICSocket, streamId: Long) {
        // A negative id means only the connection is torn down, with no single stream closed.
        if (streamId >= 0L) {
            socket.closeStream(streamId)
        }
        // Detach the delegate first so disconnecting does not re-enter our
        // own `quicSocketDidClose` callback, which would double-fire
        // `finishDisconnect`.
        socket.delegate = null
        socket.disconnect()
    }
}
