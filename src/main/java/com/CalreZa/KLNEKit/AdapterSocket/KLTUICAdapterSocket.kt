/*
 * Tunnels one connect session through a QUIC socket. openSocket builds and connects the socket.
 * Once both the session and a completed QUIC handshake are present, sendHandshakeIfPossible writes
 * an authenticate command on a one-way stream and a connect command on a two-way stream. The first
 * finished write of the connect command moves the adapter from Authenticating to Forwarding. After
 * that, reads and writes pass through that two-way stream. terminationLock guards the ended flag,
 * so endRelay and quicSocketDidClose report didDisconnect at most once between them.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.TUIC.KLTUICProtocol
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketProvider

/**
 * The factory runs once per openSocket call; the constructor values are read only when connecting
 * and when building the commands.
 */
class KLTUICAdapterSocket(
    val host: String,
    val port: Int,
    val uuid: String,
    val password: String,
    val peerName: String?,
    val skipVerify: Boolean,
    val alpn: List<String>,
    private val quicSocketFactory: () -> KLQUICSocket = { KLQUICSocketProvider.create() }
) : KLAdapterSocket(), KLQUICSocketDelegate {
    // Invalid covers the time before openSocket and after the relay ends; Authenticating lasts
    // until the connect command's write completes; Forwarding is the only state in which data
    // moves.
    enum class KLTUICAdapterStatus {
        Invalid, Authenticating, Forwarding
    }

    // Makes sendHandshakeIfPossible run at most once, although both startAdapter and
    // quicSocketDidConnect call it.
    private var handshakeSent = false
    // Set only under terminationLock; once true, the relay can't move to Forwarding or report a
    // second disconnect.
    private var ended = false
    private val terminationLock = Any()
    // True from when the connect command is queued until its write callback turns the adapter to
    // Forwarding or endRelay clears it.
    @Volatile private var connectCommandWritePending = false
    private var authStreamId = -1L
    // -1 means no connect stream, and readData and write do nothing then; endRelay resets it to
    // -1.
    @Volatile private var connectStreamId = -1L
    @Volatile private var internalStatus = KLTUICAdapterStatus.Invalid
    private var quicSocket: KLQUICSocket? = null

    override val supportsUnderlyingProxy: Boolean
        get() = true

    // No internal socket here: the QUIC socket is created in openSocket.
    override fun initInternalSocket() {}

    // super.openSocket runs first, so a cancelled adapter stops before any QUIC socket is made.
    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        if (isCancelled()) return

        val newSocket = quicSocketFactory()
        newSocket.setUnderlyingProxy(underlyingProxyFactory)
        newSocket.delegate = this
        quicSocket = newSocket
        // If QUIC can't be used, a warning is logged (only when the level and section filters
        // allow it) and the adapter disconnects.
        if (!newSocket.isAvailable) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Policy type TUIC is parsed but QUIC runtime is not available" }, level)
            }
            disconnect()
            return
        }

        internalStatus = KLTUICAdapterStatus.Authenticating
        // An empty alpn list becomes ["h3"], and a null peerName falls back to host for the third
        // argument.
        newSocket.connect(
            host,
            port,
            peerName ?: host,
            skipVerify,
            alpn.ifEmpty { listOf("h3") }
        )
    }

    override fun readData() {
        if (isCancelled() || connectStreamId < 0L) return
        quicSocket?.requestStreamRead(connectStreamId)
    }

    override fun write(data: ByteArray, tag: Int?) {
        if (isCancelled() || internalStatus != KLTUICAdapterStatus.Forwarding || connectStreamId < 0L) return
        // The size is recorded with the flag true here, and with false for inbound data in
        // quicSocketDidRead.
        delegate?.recordDataLength(data.size.toLong(), true)
        quicSocket?.writeData(data, connectStreamId, tag)
    }

    override fun startAdapter() {
        chosen = true
        sendHandshakeIfPossible()
    }

    override fun disconnect() {
        // The status check makes repeated calls harmless, and Disconnecting is set before the QUIC
        // socket is closed.
        if (status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed) return
        status = KLSocketStatus.Disconnecting
        quicSocket?.disconnect()
        super.disconnect()
    }

    override fun quicSocketDidConnect(socket: KLQUICSocket) {
        chosen = true
        sendHandshakeIfPossible()
    }

    override fun quicSocketDidWrite(socket: KLQUICSocket, streamId: Long, tag: Int?) {
        // Writes other than the pending connect command only count as didWrite, and only on the
        // connect stream while forwarding.
        if (streamId != connectStreamId || !connectCommandWritePending) {
            if (internalStatus == KLTUICAdapterStatus.Forwarding && streamId == connectStreamId) {
                delegate?.didWrite(null, this)
            }
            return
        }

        // The check and the state change share the lock with endRelay, so a relay that has ended
        // can't become Forwarding.
        val shouldReportReady = synchronized(terminationLock) {
            if (!ended &&
                internalStatus == KLTUICAdapterStatus.Authenticating &&
                connectCommandWritePending
            ) {
                connectCommandWritePending = false
                internalStatus = KLTUICAdapterStatus.Forwarding
                true
            } else {
                false
            }
        }

        if (!shouldReportReady) {
            if (internalStatus == KLTUICAdapterStatus.Forwarding && streamId == connectStreamId) {
                delegate?.didWrite(null, this)
            }
            return
        }

        // The Connect command has been written: the relay is established and ready to forward.
        status = KLSocketStatus.Established
        // The first completed connect write reports didConnect and didBecomeReadyToForward instead
        // of didWrite; later writes report didWrite.
        delegate?.didConnect(this)
        delegate?.didBecomeReadyToForward(this)
    }

    override fun quicSocketDidRead(socket: KLQUICSocket, streamId: Long, data: ByteArray) {
        if (internalStatus != KLTUICAdapterStatus.Forwarding || streamId != connectStreamId) return
        delegate?.recordDataLength(data.size.toLong(), false)
        delegate?.didRead(data, this)
    }

    override fun quicSocketDidCloseStream(socket: KLQUICSocket, streamId: Long, error: Exception?) {
        // Only the current socket's connect stream counts, so closing the auth stream after its
        // payload does not end the relay.
        if (socket !== quicSocket || streamId < 0L || streamId != connectStreamId) return

        // TUIC relays bytes over the bidirectional stream that carries Connect. Only log the close
        // when it happens before the handshake has reached forwarding mode.
        if (internalStatus != KLTUICAdapterStatus.Forwarding) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "TUIC server closed the relay stream before the Connect went out"
                }, level)
            }
        }
        endRelay()
    }

    // status becomes Closed on every call, but didDisconnect is reported only if endRelay has not
    // already ended the relay.
    override fun quicSocketDidClose(socket: KLQUICSocket, error: Exception?) {
        var shouldReportDisconnect = false
        synchronized(terminationLock) {
            if (!ended) {
                ended = true
                shouldReportDisconnect = true
                internalStatus = KLTUICAdapterStatus.Invalid
            }
        }
        status = KLSocketStatus.Closed
        if (shouldReportDisconnect) {
            delegate?.didDisconnect(this)
        }
    }

    private fun sendHandshakeIfPossible() {
        val target = session ?: return
        val socket = quicSocket ?: return
        // The first call that finds the session, the socket and a completed QUIC handshake sends
        // both commands; earlier calls return without effect.
        if (handshakeSent || isCancelled() || !socket.isHandshakeCompleted) return

        val targetHost = target.host ?: return
        val targetPort = target.port ?: return
        if (targetPort <= 0) return

        // A missing or wrong-length token disconnects before any stream is opened.
        val tlsToken = authenticationToken(socket)
        if (tlsToken == null) {
            disconnect()
            return
        }

        authStreamId = socket.openUnidirectionalStream()
        val connectResources = socket.openBidirectionalStream(true)
        connectStreamId = connectResources
        // A negative id from either open call means the stream could not be opened, so the adapter
        // disconnects.
        if (authStreamId < 0L || connectStreamId < 0L) {
            disconnect()
            return
        }
        val authenticatePayload = commandOrNull {
            KLTUICProtocol.authenticateCommand(uuid, tlsToken)
        }
            ?: run { disconnect(); return }
        val connectPayload = commandOrNull { KLTUICProtocol.connectCommand(targetHost, targetPort) }
            ?: run { disconnect(); return }

        // Both flags are set before the writes, so a write callback for the connect stream already
        // sees the command as pending.
        handshakeSent = true
        connectCommandWritePending = true
        // The authenticate stream is closed right after its payload, while the connect stream
        // stays open.
        socket.writeDataAndClose(authenticatePayload, authStreamId, null)
        // Keep the Connect stream open for the relay lifetime.
        socket.writeData(connectPayload, connectStreamId, null)
    }

    // An IllegalArgumentException from building a command is logged and becomes null, which the
    // caller turns into disconnect.
    private fun commandOrNull(payload: () -> ByteArray): ByteArray? = try {
        payload()
    } catch (e: IllegalArgumentException) {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "Failed to build TUIC command: ${e.message}" }, level)
        }
        null
    }

    // The stream id is taken and cleared under the lock, so readData and write stop using it
    // before the stream is closed.
    private fun endRelay() {
        var streamId = -1L
        synchronized(terminationLock) {
            // Returns at once if the relay has already ended or disconnect has begun, so teardown
            // runs only once.
            if (ended ||
                status == KLSocketStatus.Disconnecting ||
                status == KLSocketStatus.Closed
            ) return
            ended = true
            internalStatus = KLTUICAdapterStatus.Invalid
            connectCommandWritePending = false
            streamId = connectStreamId
            connectStreamId = -1L
        }

        status = KLSocketStatus.Disconnecting
        quicSocket?.let { socket ->
            socket.closeStream(streamId)
            // Detach so the QUIC socket's close callbacks no longer reach this adapter.
            socket.delegate = null
            socket.disconnect()
        }
        // didDisconnect is reported here only after the status is Closed.
        super.disconnect()
        status = KLSocketStatus.Closed
        delegate?.didDisconnect(this)
    }

    // Asks the socket for 32 bytes of keying material from the uuid bytes and the UTF-8 password;
    // null or any other length gives null.
    private fun authenticationToken(socket: KLQUICSocket): ByteArray? = try {
        val tlsToken = socket.exportKeyingMaterial(
            KLTUICProtocol.uuidBytes(uuid),
            password.toByteArray(Charsets.UTF_8),
            32
        )
        if (tlsToken != null && tlsToken.size == 32) {
            tlsToken
        } else {
            // Never fall back to a made-up token; give up on authentication instead.
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "TUIC keying material export failed (len=${tlsToken?.size ?: 0}), " +
                        "not authenticating with a made-up token"
                }, level)
            }
            null
        }
    } catch (e: IllegalArgumentException) {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "Invalid TUIC UUID: $uuid" }, level)
        }
        null
    }
}
