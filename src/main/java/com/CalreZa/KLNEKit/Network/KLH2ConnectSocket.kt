package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate

/**
 * One tunnel to [targetHost]:[targetPort] through an HTTPS proxy [endpoint]: a CONNECT stream on a
 * pooled HTTP/2 connection, or, when the proxy speaks only HTTP/1.1, a plain socket to the proxy
 * over which the adapter writes its own CONNECT.
 *
 * Over HTTP/2 the socket reports tcpSocketDidConnect once the proxy answered the CONNECT with 2xx
 * ([tunnelIsOpen]); over HTTP/1.1 once the TLS connection to the proxy is up.
 *
 * @param warmSocket the adapter's transport; used when the pool dials a new connection for this
 *   tunnel, or for the HTTP/1.1 dial.
 */
internal class KLH2ConnectSocket(
    private val endpoint: KLH2ConnectEndpoint,
    private val targetHost: String,
    private val targetPort: Int,
    private var warmSocket: KLTCPBaseSocket?,
) : KLTCPBaseSocket(), KLH2ConnectPoolClient, KLTCPSocketDelegate {
    private companion object {
        /** Times a stream the server never processed is tried on another connection. */
        const val MAX_UNPROCESSED_RETRIES = 2
    }

    private val lock = Any()
    private var connection: KLH2ConnectConnection? = null
    private var http1: KLTCPBaseSocket? = null
    private var closed = false
    private var retries = 0
    private var closeAfterWritingPending = false
    private var inbound = ByteArray(0)
    private var readPending = false
    private var readLength = 0
    private var readMaxLength = 0
    private val writeLengths = ArrayDeque<Pair<Int, Int?>>()
    private val heldWrites = ArrayList<Pair<ByteArray, Int?>>()

    /** True once the proxy answered this tunnel's HTTP/2 CONNECT with 2xx. */
    @Volatile
    var tunnelIsOpen = false
        private set

    @Volatile
    var serverWasReached = false
        private set

    /** "h2", or "http/1.1" once the proxy fell back; null while unknown. */
    @Volatile
    var negotiatedProtocol: String? = null
        private set

    private val targetAuthority = KLH2ConnectEndpoint.authority(targetHost, targetPort)

    override fun getAuthority(): String = targetAuthority

    override val host: String get() = endpoint.serverHost
    override val port: Int get() = endpoint.serverPort
    override val isClosed: Boolean get() = synchronized(lock) { closed }
    override val negotiatedApplicationProtocol: String? get() = negotiatedProtocol
    override val sourceIPAddress: String?
        get() = http1?.sourceIPAddress ?: connection?.addressSocket?.sourceIPAddress

    /** The proxy's own address and TLS settings come from [endpoint]; the arguments name the proxy too. */
    override fun connect(
        host: String,
        port: Int,
        useTLS: Boolean,
        tlsServerName: String?,
        skipCertVerification: Boolean,
        alpn: List<String>,
    ) {
        if (isClosed) return
        KLH2ConnectPool.acquire(this, endpoint, warmSocket, null)
    }

    // ---- pool client ----

    override fun poolDidAssignConnection(connection: KLH2ConnectConnection, reused: Boolean) {
        synchronized(lock) {
            this.connection = connection
            // A socket the pool did not dial with stays unused.
            if (!reused) warmSocket = null
        }
        negotiatedProtocol = "h2"
    }

    override fun poolDidFail(exc: Exception) {
        finish(exc)
    }

    override fun poolDidHandOverHTTP1Socket(socket: KLTCPBaseSocket) {
        if (!adoptHTTP1(socket)) return
        // The handed-over socket is connected to the proxy already.
        delegate?.tcpSocketDidConnect(this)
    }

    override fun poolDirectsHTTP1Dial() {
        val transport = synchronized(lock) { warmSocket.also { warmSocket = null } } ?: endpoint.newTransportSocket()
        val socket = endpoint.newHTTP1TLSSocket(transport) ?: run {
            transport.close()
            finish(KLH2ConnectException(KLH2ConnectException.Code.ConnectFailed, "fingerprint=mono is not available for this connection"))
            return
        }
        if (!adoptHTTP1(socket)) return
        socket.connect(
            endpoint.serverHost, endpoint.serverPort, false, endpoint.tlsServerName(),
            endpoint.skipVerify, endpoint.http1ALPN(),
        )
    }

    private fun adoptHTTP1(socket: KLTCPBaseSocket): Boolean {
        val held = synchronized(lock) {
            if (closed) null else {
                http1 = socket
                heldWrites.toList().also { heldWrites.clear() } to closeAfterWritingPending
            }
        }
        if (held == null) {
            socket.close()
            return false
        }
        negotiatedProtocol = "http/1.1"
        socket.delegate = this
        held.first.forEach { (data, tag) -> socket.write(data, tag) }
        if (held.second) socket.closeAfterWriting()
        return true
    }

    override fun h2ConnectDiagnostics(): Map<String, Any> = mapOf(
        "authority" to targetAuthority,
        "tunnelIsOpen" to tunnelIsOpen,
        "buffered" to synchronized(lock) { inbound.size },
    )

    override fun h2ConnectionDidReceiveStatus(connection: KLH2ConnectConnection, status: Int) {
        if (status in 200..299) {
            val held = synchronized(lock) {
                if (closed) return
                tunnelIsOpen = true
                serverWasReached = true
                heldWrites.toList().also { heldWrites.clear() } to closeAfterWritingPending
            }
            held.first.forEach { (data, tag) -> writeToStream(connection, data, tag) }
            if (held.second) { connection.finishUser(this); finish(null); return }
            delegate?.tcpSocketDidConnect(this)
            return
        }
        // Any answer at all shows the proxy was reached.
        serverWasReached = true
        connection.resetUser(this)
        finish(KLH2ConnectException(KLH2ConnectException.Code.Refused, "the HTTPS proxy answered CONNECT with $status"))
    }

    override fun h2ConnectionDidReceiveData(connection: KLH2ConnectConnection, data: ByteArray) {
        synchronized(lock) {
            if (closed) return
            inbound += data
        }
        deliverRead()
    }

    override fun h2ConnectionDidCompleteWrites(connection: KLH2ConnectConnection, count: Int) {
        repeat(count) {
            val (length, tag) = synchronized(lock) { writeLengths.removeFirstOrNull() } ?: return
            delegate?.tcpSocketDidWrite(this, length, tag)
        }
    }

    override fun h2ConnectionStreamDidEnd(
        connection: KLH2ConnectConnection,
        exc: Exception?,
        disposition: KLH2ConnectStreamDisposition,
    ) {
        // A stream the server never processed is tried again on another connection.
        val retry = synchronized(lock) {
            val again = !closed && !tunnelIsOpen && disposition == KLH2ConnectStreamDisposition.Unprocessed &&
                retries < MAX_UNPROCESSED_RETRIES
            if (again) {
                retries++
                this.connection = null
            }
            again
        }
        if (retry) {
            log(KLLogLevel.Verbose) { "[H2C] CONNECT to $targetAuthority was not processed; trying another connection" }
            KLH2ConnectPool.acquire(this, endpoint, null, connection)
            return
        }
        if (disposition == KLH2ConnectStreamDisposition.RefusesConnect) {
            KLH2ConnectPool.markHTTP1Only(endpoint, "the server refuses HTTP/2 CONNECT")
        }
        // The remote ended: what it sent is delivered before the close.
        deliverRead()
        finish(if (disposition == KLH2ConnectStreamDisposition.Ended && tunnelIsOpen) null else exc)
    }

    // ---- reading ----

    override fun read(length: Long?) {
        http1?.let { it.read(length); return }
        request(length?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0, 0)
    }

    override fun read(data: ByteArray) {
        http1?.let { it.read(data); return }
        request(0, 0)
    }

    override fun read(data: ByteArray, maxLength: Int) {
        http1?.let { it.read(data, maxLength); return }
        request(0, maxLength)
    }

    override fun readMaximum(maxLength: Int) {
        http1?.let { it.readMaximum(maxLength); return }
        request(0, maxLength)
    }

    private fun request(length: Int, maxLength: Int) {
        synchronized(lock) {
            if (closed) return
            readPending = true
            readLength = length
            readMaxLength = maxLength
        }
        deliverRead()
    }

    private fun deliverRead() {
        val (chunk, stream) = synchronized(lock) {
            if (!readPending || inbound.isEmpty()) return
            val count = when {
                readLength > 0 -> if (inbound.size >= readLength) readLength else return
                readMaxLength > 0 -> minOf(inbound.size, readMaxLength)
                else -> inbound.size
            }
            readPending = false
            val taken = inbound.copyOfRange(0, count)
            inbound = inbound.copyOfRange(count, inbound.size)
            taken to connection
        }
        // The receive window opens again once the bytes left for the pipe.
        stream?.consumeBytes(chunk.size, this)
        delegate?.tcpSocketDidRead(this, chunk)
    }

    // ---- writing ----

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun write(data: ByteArray, tag: Int?) {
        val copy = data.copyOf()
        val (direct, stream) = synchronized(lock) {
            if (closed) return
            val socket = http1
            when {
                socket != null -> socket to null
                tunnelIsOpen && connection != null -> null to connection
                else -> {
                    heldWrites.add(copy to tag)
                    return
                }
            }
        }
        if (direct != null) direct.write(copy, tag) else if (stream != null) writeToStream(stream, copy, tag)
    }

    private fun writeToStream(stream: KLH2ConnectConnection, data: ByteArray, tag: Int?) {
        if (data.isEmpty()) {
            delegate?.tcpSocketDidWrite(this, 0, tag)
            return
        }
        synchronized(lock) { writeLengths.addLast(data.size to tag) }
        stream.writeData(data, this)
    }

    // ---- the HTTP/1.1 socket ----

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        if (socket === http1) delegate?.tcpSocketDidConnect(this)
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
        if (socket === http1) delegate?.tcpSocketDidWrite(this, bytesWritten, tag)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        if (socket === http1) delegate?.tcpSocketDidRead(this, data)
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, failure: Exception?) {
        if (socket === http1) finish(failure)
    }

    // ---- closing ----

    override fun close() {
        val (socket, stream) = synchronized(lock) { http1 to connection }
        socket?.close()
        stream?.resetUser(this)
        finish(null)
    }

    override fun closeAfterWriting() {
        val (socket, stream) = synchronized(lock) {
            if (closed) return
            // Before the proxy has answered, the close waits for the answer so the held writes go first.
            if (http1 == null && !tunnelIsOpen) { closeAfterWritingPending = true; return }
            http1 to connection
        }
        if (socket != null) {
            socket.closeAfterWriting()
            return
        }
        // END_STREAM after the data already handed over; the server then closes its side.
        stream?.finishUser(this)
        finish(null)
    }

    private fun finish(error: Exception?) {
        synchronized(lock) {
            if (closed) return
            closed = true
            heldWrites.clear()
            writeLengths.clear()
        }
        delegate?.tcpSocketDidClose(this, error)
    }

    private fun log(level: KLLogLevel, message: () -> String) {
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller(message, level)
        }
    }
}
