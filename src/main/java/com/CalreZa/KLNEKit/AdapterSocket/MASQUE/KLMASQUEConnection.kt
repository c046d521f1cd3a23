/*
 * Runs one QUIC socket as an HTTP/3 connection that carries request streams and datagrams. connect
 * configures and starts the socket with this object as its delegate. When the socket reports it is
 * connected, three unidirectional streams are written, and only then is this class's own delegate
 * told. Request streams are kept in streamHandlers, which routes read, write and close events by
 * stream id. Flags and the map are guarded by lock, but handlers and the delegate are called
 * outside it, and closeConnection runs at most once, notifying every tracked handler and then the
 * delegate.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketProvider

class KLMASQUEConnection(
    private val config: KLMASQUEConnectionConfig,
    socketFactory: () -> KLQUICSocket = { KLQUICSocketProvider.create() },
) : KLQUICSocketDelegate {
    @Volatile
    var delegate: KLMASQUEConnectionDelegate? = null

    private val socket = socketFactory()
    private val lock = Any()
    // A stream id in this map is what lets writeData accept data and lets events reach a handler.
    private val streamHandlers = linkedMapOf<Long, KLMASQUEStreamHandler>()

    private var closed = false
    private var connected = false
    private var connecting = false
    private var controlStreamsOpened = false

    val activeRequestStreamCount: Int
        get() = synchronized(lock) { streamHandlers.size }

    val isClosed: Boolean
        get() = synchronized(lock) { closed }

    val isConnected: Boolean
        get() = synchronized(lock) { connected && !closed }

    fun canSendDatagram(): Boolean = isConnected && socket.canSendDatagram()

    // Returns false for an untracked id, so a stream already removed by the peer's close or by
    // closeConnection is not closed or counted twice.
    fun closeStream(streamId: Long): Boolean {
        val activeCount = synchronized(lock) {
            if (streamHandlers.remove(streamId) != null)
                streamHandlers.size
            else null
        } ?: return false

        runCatching { socket.closeStream(streamId) }
        delegate?.masqueConnectionActiveStreamCountDidChange(this, activeCount)
        return true
    }

    fun connect() {
        val shouldConnect = synchronized(lock) {
            // A repeated call, or one after close, does nothing; connecting stays true until
            // quicSocketDidConnect or closeConnection clears it.
            if (closed || connecting || connected) {
                false
            } else {
                connecting = true
                true
            }
        }
        if (!shouldConnect) return

        socket.delegate = this
        socket.setKeepAliveInterval(15)
        socket.setCertificateFingerprint(config.certificateFingerprint)
        socket.setUnderlyingProxy(config.underlyingProxyFactory)
        runCatching {
            // A blank peer name falls back to host, and an empty ALPN list falls back to h3; a
            // thrown error closes and disconnects.
            socket.connect(
                config.host,
                config.port,
                config.peerName.ifBlank { config.host },
                config.skipVerify,
                if (config.alpn.isEmpty()) listOf("h3") else config.alpn,
            )
        }.onFailure { error ->
            closeConnection(asException(error), disconnectSocket = true)
        }
        // A close that ran while connecting could not stop this socket, so it is stopped here.
        if (isClosed) {
            socket.delegate = null
            runCatching { socket.disconnect() }
        }
    }

    fun disconnect() {
        closeConnection(null, disconnectSocket = true)
    }

    fun openRequestStream(handler: KLMASQUEStreamHandler): Long {
        // A negative result means no stream was opened; a negative id from the socket is passed
        // back as it is.
        if (!isConnected) return -1L

        val streamId = runCatching { socket.openBidirectionalStream() }
            .getOrElse { return -1L }
        if (streamId >= 0L) {
            val activeCount = synchronized(lock) {
                // The state is checked again because a close may have run while the stream was
                // opening; in that case the new stream is closed, not left untracked.
                if (closed || !connected || streamHandlers.containsKey(streamId))
                    -1
                else {
                    streamHandlers[streamId] = handler
                    streamHandlers.size
                }
            }
            if (activeCount < 0) {
                runCatching { socket.closeStream(streamId) }
                return -1L
            }
            delegate?.masqueConnectionActiveStreamCountDidChange(this, activeCount)
        }
        return streamId
    }

    override fun quicSocketDidClose(socket: KLQUICSocket, e: Exception?) {
        // Callbacks from any socket other than the one built in the constructor are ignored.
        if (socket !== this.socket) return
        // The socket has already closed, so it is not disconnected again.
        closeConnection(e, disconnectSocket = false)
    }

    override fun quicSocketDidCloseStream(socket: KLQUICSocket, streamId: Long, e: Exception?) {
        if (socket !== this.socket) return
        val handlerAndCount = synchronized(lock) {
            // Removing the entry under the lock means the handler is told once, since
            // closeConnection also empties the map.
            streamHandlers.remove(streamId)?.let { handler ->
                handler to streamHandlers.size
            }
        } ?: return
        handlerAndCount.first.masqueStreamDidClose(streamId, e)
        delegate?.masqueConnectionActiveStreamCountDidChange(this, handlerAndCount.second)
    }

    override fun quicSocketDidConnect(socket: KLQUICSocket) {
        if (socket !== this.socket) return

        val shouldOpenControlStreams = synchronized(lock) {
            // controlStreamsOpened makes sure the three streams are written at most once, even if
            // this callback repeats.
            if (closed || connected || controlStreamsOpened) {
                false
            } else {
                connecting = false
                connected = true
                controlStreamsOpened = true
                true
            }
        }
        if (!shouldOpenControlStreams) return

        // Any write failure closes and disconnects, so the delegate then hears only
        // masqueConnectionDidClose.
        runCatching {
            writeControlStream(KLMASQUEProtocol.controlStreamData())
            writeControlStream(KLMASQUEProtocol.qpackEncoderStreamData())
            writeControlStream(KLMASQUEProtocol.qpackDecoderStreamData())
        }.onFailure { error ->
            closeConnection(asException(error), disconnectSocket = true)
            return
        }

        // A close that ran during the writes suppresses the connect notice.
        if (isConnected) {
            delegate?.masqueConnectionDidConnect(this)
        }
    }

    override fun quicSocketDidRead(socket: KLQUICSocket, streamId: Long, data: ByteArray) {
        if (socket !== this.socket) return
        // The handler is looked up under the lock but called after it is released, so handler code
        // never runs while holding the lock.
        synchronized(lock) { streamHandlers[streamId] }?.masqueStreamDidRead(streamId, data)
    }

    override fun quicSocketDidReceiveDatagram(socket: KLQUICSocket, data: ByteArray) {
        if (socket !== this.socket || isClosed) return
        delegate?.masqueConnectionDidReceiveDatagram(this, data)
    }

    override fun quicSocketDidSendDatagram(socket: KLQUICSocket, id: Int?) {
        if (socket !== this.socket || isClosed) return
        delegate?.masqueConnectionDidSendDatagram(this, id)
    }

    override fun quicSocketDidWrite(socket: KLQUICSocket, streamId: Long, tag: Int?) {
        if (socket !== this.socket) return
        synchronized(lock) { streamHandlers[streamId] }?.masqueStreamDidWrite(streamId, tag)
    }

    fun requestStreamRead(streamId: Long) {
        // Socket errors are swallowed here, and the caller gets no result.
        runCatching { socket.requestStreamRead(streamId) }
    }

    fun sendDatagram(data: ByteArray, id: Int? = null): Boolean {
        if (!canSendDatagram()) return false
        return runCatching { socket.sendDatagram(data, id) }.isSuccess
    }

    fun setStreamReadOnDemand(streamId: Long, enabled: Boolean) {
        runCatching { socket.setStreamReadOnDemand(streamId, enabled) }
    }

    fun writeData(streamId: Long, data: ByteArray, id: Int? = null): Boolean {
        val canWrite = synchronized(lock) {
            // Only streams registered by openRequestStream can be written this way; control
            // streams are written directly by writeControlStream.
            !closed && connected && streamHandlers.containsKey(streamId)
        }
        if (!canWrite) return false
        return runCatching { socket.writeData(data, streamId, id) }.isSuccess
    }

    private fun asException(e: Throwable): Exception =
        e as? Exception ?: RuntimeException(e)

    private fun closeConnection(e: Exception?, disconnectSocket: Boolean) {
        val closeState = synchronized(lock) {
            // Only the first close gets past this point, so disconnect, a socket close and a
            // failure can all call it without repeating notices.
            if (closed) return
            closed = true
            connecting = false
            connected = false
            // Handlers and the delegate are captured under the lock and notified only after it is
            // released.
            val handlers = streamHandlers.toList()
            streamHandlers.clear()
            CloseState(
                handlers = handlers,
                delegate = delegate,
                hadActiveStreams = handlers.isNotEmpty(),
            )
        }

        socket.delegate = null
        if (disconnectSocket) runCatching { socket.disconnect() }
        for ((streamId, handler) in closeState.handlers) {
            handler.masqueStreamDidClose(streamId, e)
        }
        // For example, two tracked streams give two masqueStreamDidClose calls, then one count
        // change to 0; with none, the count notice is skipped.
        if (closeState.hadActiveStreams) {
            closeState.delegate?.masqueConnectionActiveStreamCountDidChange(this, 0)
        }
        closeState.delegate?.masqueConnectionDidClose(this, e)
    }
    data class CloseState(
        val handlers: List<Pair<Long, KLMASQUEStreamHandler>>,
        val delegate: KLMASQUEConnectionDelegate?,
        val hadActiveStreams: Boolean,
    )

    private fun writeControlStream(data: ByteArray) {
        val streamId = socket.openUnidirectionalStream()
        /**
         * A negative id means the stream could not be opened; check then throws
         * IllegalStateException, which quicSocketDidConnect turns into a close.
         */
        check(streamId >= 0) { "Failed to open HTTP/3 control stream" }
        socket.writeData(data, streamId, -1)
    }
}
