/*
 * Runs many virtual mux streams over one MASQUE connection for a connection pool. Each virtual
 * stream gets its own request stream, and a CONNECT request is sent on it. Bytes are relayed only
 * after the response parses as success. A caller first reserves a virtual id with openStream(),
 * then calls openStream(stream) to open the QUIC stream and send the request. Two maps, guarded by
 * lock, link virtual ids to their state and QUIC ids back to virtual ids; connection callbacks
 * arrive keyed by QUIC id. Decisions are made under the lock, and calls out to streams, the
 * delegate and the connection happen after it is released.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStreamOwner
import com.CalreZa.KLNEKit.RawSocket.Mux.KLPooledConnection
import com.CalreZa.KLNEKit.RawSocket.Mux.KLPooledConnectionDelegate

/**
 * maxStreamCount caps the connection's active request streams plus reserved streams that have no
 * QUIC id yet.
 */
class KLMASQUEPooledConnection(
    override val endpointKey: String,
    private val connection: KLMASQUEConnection,
    private val token: String?,
    private val proxyHost: String,
    private val proxyPort: Int,
    private val mode: KLMASQUEMode = KLMASQUEMode.TCP,
    private val maxStreamCount: Int = 32,
    override val networkGenerationAtDial: Long = 0L
) : KLPooledConnection, KLMuxStreamOwner, KLMASQUEConnectionDelegate, KLMASQUEStreamHandler {
    /**
     * quicStreamId stays null until a request stream is mapped. opening blocks a second open.
     * ready turns true only after a successful CONNECT response. responseBuffer holds partial
     * response bytes until then.
     */
    class StreamState(
        val stream: KLMuxStream,
        var quicStreamId: Long? = null,
        var opening: Boolean = false,
        var ready: Boolean = false,
        var responseBuffer: ByteArray = byteArrayOf(),
        val reader: KLMASQUEDataFrameReader = KLMASQUEDataFrameReader()
    )

    private val lock = Any()
    /**
     * Taken from the connection at construction; only forceDisconnect and finalizeClose change it
     * afterwards, always to false.
     */
    private var available: Boolean = false
    private val states = mutableMapOf<Int, StreamState>()
    /**
     * Filled only after openRequestStream succeeds and the virtual stream is still present.
     */
    private val virtualByQuic = mutableMapOf<Long, Int>()
    private var nextVirtualStreamId: Int = 1
    /**
     * Ensures pooledConnectionDidClose and closeHandler run once, even if forceDisconnect and
     * masqueConnectionDidClose both reach finalizeClose.
     */
    private var closeNotified: Boolean = false

    var poolDelegate: KLPooledConnectionDelegate? = null
    var closeHandler: ((KLMASQUEPooledConnection) -> Unit)? = null

    init {
        available = connection.isConnected
        // Registers for close, stream-count and read/write callbacks from the connection.
        connection.delegate = this
    }

    override val isAvailable: Boolean
        get() = synchronized(lock) { available && connection.isConnected }

    override fun openStream(): KLMuxStream? = synchronized(lock) {
        // canAcceptMoreStreams takes the same lock again, which JVM monitors allow.
        if (!canAcceptMoreStreams) return@synchronized null
        val streamId = allocateVirtualStreamId() ?: return@synchronized null
        val stream = KLMuxStream(streamId, this)
        states[streamId] = StreamState(stream)
        stream
    }

    override fun openStream(stream: KLMuxStream) {
        val session = synchronized(lock) {
            val state = states[stream.streamID] ?: return@synchronized null
            // Returns without closing anything if the id now belongs to another stream object, or
            // if an open is already in progress or done.
            if (!available || state.stream !== stream || state.opening || state.quicStreamId != null) return@synchronized null
            state.opening = true
            stream.session
        }
        if (!validSession(session)) {
            closeVirtualStream(stream.streamID, IllegalArgumentException("Invalid MASQUE pool target"), true)
            return
        }

        // A negative id means the request stream could not be opened.
        val quicStreamId = connection.openRequestStream(this)
        if (quicStreamId < 0L) {
            closeVirtualStream(stream.streamID, IllegalStateException("Failed to open MASQUE request stream"), true)
            return
        }
        // Checks again after openRequestStream, since the pool or this stream may have closed
        // while the lock was released.
        val mapped = synchronized(lock) {
            val state = states[stream.streamID] ?: return@synchronized false
            if (!available || state.stream !== stream) return@synchronized false
            state.quicStreamId = quicStreamId
            virtualByQuic[quicStreamId] = stream.streamID
            true
        }
        if (!mapped) {
            // The state is already gone, so only the new QUIC stream and the mux stream are
            // closed; the pool delegate is not notified here.
            connection.closeStream(quicStreamId)
            stream.receiveClose(IllegalStateException("MASQUE pool closed while opening stream"))
            return
        }

        // validSession passed, so session, host and port are non-null.
        val target = requireNotNull(session)
        val request = KLMASQUEProtocol.connectRequest(
            requireNotNull(target.host),
            requireNotNull(target.port).toInt(),
            mode,
            token,
            proxyHost,
            proxyPort
        )
        // masqueStreamDidWrite ignores completions while the stream is not ready, so this CONNECT
        // write is never reported to the mux stream.
        if (!connection.writeData(quicStreamId, request, -1)) {
            closeVirtualStream(stream.streamID, IllegalStateException("Failed to write MASQUE CONNECT"), true)
        }
    }

    // Virtual stream ids cycle through 1..65535, skipping ids still in use.
    private fun allocateVirtualStreamId(): Int? {
        // Runs under lock from openStream. Example: next is 65535 and that id is in use; it wraps
        // to 1 and returns 1 if free. Null only when all 65535 ids are taken.
        var attempts = 0
        while (attempts < 65535) {
            val current = nextVirtualStreamId
            nextVirtualStreamId = if (current >= 65535) 1 else current + 1
            if (!states.containsKey(current)) {
                return current
            }
            attempts += 1
        }
        return null
    }

    private fun closeVirtualStream(streamId: Int, error: Exception?, notifyPool: Boolean) {
        val state = synchronized(lock) {
            // An unknown id returns from the whole method, so repeated closes do nothing.
            val existing = states.remove(streamId) ?: return
            existing.quicStreamId?.let { virtualByQuic.remove(it) }
            existing
        }
        state.quicStreamId?.let { connection.closeStream(it) }
        // Only closeStream passes false, because that close comes from the mux stream itself.
        if (notifyPool) {
            state.stream.receiveClose(error)
            poolDelegate?.pooledConnectionStreamDidClose(this, state.stream)
        }
    }

    private fun finalizeClose(error: Exception?) {
        var first = false
        val streams = synchronized(lock) {
            available = false
            val pending = states.values.map { it.stream }
            states.clear()
            virtualByQuic.clear()
            // Decided under the lock so that only one concurrent caller sees first as true.
            first = !closeNotified
            closeNotified = true
            pending
        }
        // Unregisters on every call, including repeated ones.
        KLConnectionPoolManager.unregisterPooledConnection(this)
        streams.forEach { it.receiveClose(error) }
        if (first) {
            poolDelegate?.pooledConnectionDidClose(this)
            closeHandler?.invoke(this)
        }
    }

    private fun validSession(session: KLConnectSession?): Boolean =
        !session?.host.isNullOrBlank() && (session?.port?.toInt() ?: 0) > 0

    override val activeStreamCount: Int
        get() = connection.activeRequestStreamCount

    override val canAcceptMoreStreams: Boolean
        get() = synchronized(lock) {
            // Example: maxStreamCount 32, 30 active and 2 reserved gives 32, which is not below
            // 32, so the result is false.
            available && connection.isConnected && connection.activeRequestStreamCount + states.count { it.value.quicStreamId == null } < maxStreamCount
        }

    override fun closeStream(streamId: Int, force: Boolean) {
        closeVirtualStream(streamId, null, false)
    }

    override fun forceDisconnect() {
        // Reading and clearing the flag together means connection.disconnect runs at most once,
        // while finalizeClose still runs on every call.
        val wasAvailable = synchronized(lock) {
            val value = available
            available = false
            value
        }
        if (wasAvailable) connection.disconnect()
        finalizeClose(null)
    }

    override fun masqueConnectionDidClose(connection: KLMASQUEConnection, error: Exception?) {
        if (connection !== this.connection) return
        finalizeClose(error)
    }

    override fun masqueConnectionActiveStreamCountDidChange(connection: KLMASQUEConnection, activeStreamCount: Int) {
        if (connection !== this.connection) return
        // Reports idle only when no request streams remain and the pool is still usable.
        if (activeStreamCount == 0 && isAvailable) {
            KLConnectionPoolManager.connectionBecameIdle(this)
        }
    }

    override fun masqueStreamDidRead(streamId: Long, data: ByteArray) {
        if (data.isEmpty()) return
        val action = synchronized(lock) {
            // These returns leave masqueStreamDidRead itself, so data for unknown streams is
            // dropped.
            val virtualId = virtualByQuic[streamId] ?: return
            val state = states[virtualId] ?: return
            if (!state.ready) {
                state.responseBuffer += data
                // The whole accumulated buffer is parsed each time, because the response may
                // arrive split across reads.
                when (val parsed = KLMASQUEProtocol.parseConnectResponse(state.responseBuffer, streamId)) {
                    KLMASQUEConnectParseResult.Incomplete -> {
                        // The limit is 65536 buffered bytes without a complete response.
                        if (state.responseBuffer.size > 64 * 1024) Action.Close(virtualId, IllegalStateException("MASQUE CONNECT response exceeded 64 KiB")) else Action.None
                    }
                    is KLMASQUEConnectParseResult.Failure -> {
                        val status = parsed.status?.let { " with status $it" } ?: ""
                        Action.Close(virtualId, IllegalStateException("MASQUE CONNECT rejected$status"))
                    }
                    is KLMASQUEConnectParseResult.Success -> {
                        state.responseBuffer = byteArrayOf()
                        state.ready = true
                        // Bytes after the response head are fed to the reader, so data that
                        // arrives in the same read is kept.
                        Action.Ready(state.stream, state.reader.feed(parsed.remaining))
                    }
                }
            } else {
                Action.Data(state.stream, state.reader.feed(data))
            }
        }
        when (action) {
            is Action.Close -> closeVirtualStream(action.streamId, action.error, true)
            is Action.Ready -> {
                // After the handshake, reads are taken on demand, driven by requestRead.
                connection.setStreamReadOnDemand(streamId, true)
                action.stream.receiveReady()
                if (action.data.isNotEmpty()) action.stream.receiveData(action.data)
            }
            is Action.Data -> {
                // Empty output means no complete frame yet, so another read is requested instead
                // of delivering nothing.
                if (action.data.isEmpty()) connection.requestStreamRead(streamId) else action.stream.receiveData(action.data)
            }
            Action.None -> Unit
        }
    }

    override fun masqueStreamDidWrite(streamId: Long, tag: Int?) {
        val stream = synchronized(lock) {
            val virtualId = virtualByQuic[streamId] ?: return
            val state = states[virtualId] ?: return
            if (!state.ready) return
            state.stream
        }
        stream.receiveWrite(tag)
    }

    override fun masqueStreamDidClose(streamId: Long, error: Exception?) {
        val stream = synchronized(lock) {
            // The connection has already closed the QUIC stream, so only the map entries are
            // removed here.
            val virtualId = virtualByQuic.remove(streamId) ?: return
            val state = states.remove(virtualId) ?: return
            state.stream
        }
        stream.receiveClose(error)
        poolDelegate?.pooledConnectionStreamDidClose(this, stream)
    }

    override fun requestRead(streamId: Int) {
        val quicStreamId = synchronized(lock) {
            if (!available) return
            // Returns null while the stream is not ready, so no reads are requested during the
            // handshake.
            states[streamId]?.takeIf { it.ready }?.quicStreamId
        }
        quicStreamId?.let { connection.requestStreamRead(it) }
    }

    override fun writeData(data: ByteArray, streamId: Int) {
        val quicStreamId = synchronized(lock) {
            val state = states[streamId] ?: return
            if (!available || !state.ready) return
            state.quicStreamId
        }
        // Payload is wrapped by KLMASQUEProtocol.dataFrame and written without a tag.
        quicStreamId?.let { connection.writeData(it, KLMASQUEProtocol.dataFrame(data), null) }
    }

    /**
     * Returns -1 for an unknown id or a stream not yet mapped.
     */
    internal fun quicStreamIdForTesting(streamId: Int): Long = synchronized(lock) { states[streamId]?.quicStreamId ?: -1L }

    /**
     * Carries the decision made under the lock out to the callbacks that run after it is released.
     */
    private sealed class Action {
        object None : Action()
        class Ready(val stream: KLMuxStream, val data: ByteArray) : Action()
        class Data(val stream: KLMuxStream, val data: ByteArray) : Action()
        class Close(val streamId: Int, val error: Exception) : Action()
    }
}
