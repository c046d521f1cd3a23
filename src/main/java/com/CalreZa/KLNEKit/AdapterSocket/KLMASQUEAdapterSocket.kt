/*
 * Tunnels one proxied session over MASQUE, either as a pooled KLMuxStream or as a request stream
 * on a KLMASQUEConnection that this socket dials itself. On the dedicated path, openSocket dials
 * the connection. The connect callback then opens a request stream and writes the CONNECT request,
 * and the response is parsed until it is accepted. Both paths meet in establishForwarding, which
 * moves the state to Forwarding, reports didConnect and, once startAdapter has run, reports
 * readiness. Every close path funnels into terminate, which runs once under terminationLock and
 * decides whether the stream, the connection or neither is torn down.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnectParseResult
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnection
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnectionConfig
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnectionDelegate
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEDataFrameReader
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEMode
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEProtocol
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEStreamHandler
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStreamDelegate

/**
 * An [KLAdapterSocket] that tunnels a session through a MASQUE proxy, either over
 * its own [KLMASQUEConnection] (a CONNECT request stream) or over a pooled [KLMuxStream].
 * [connectionFactory] creates the dedicated connection.
 */
internal class KLMASQUEAdapterSocket(
    private val config: KLMASQUEConnectionConfig,
    private val token: String? = null,
    private val mode: KLMASQUEMode = KLMASQUEMode.TCP,
    /**
     * When set, the link is opened as a multiplexed [KLMuxStream] over a pooled
     * connection instead of a dedicated [KLMASQUEConnection].
     */
    private val poolStream: KLMuxStream? = null,
    private val connectionFactory: (KLMASQUEConnectionConfig) -> KLMASQUEConnection = { KLMASQUEConnection(it) },
) : KLAdapterSocket(), KLMASQUEConnectionDelegate, KLMASQUEStreamHandler,
    KLMuxStreamDelegate {

    // Normal order is Invalid to Connecting (dedicated only) to AwaitingConnect to Forwarding; any
    // state can jump to Closed, and Closed is final.
    internal enum class State { Invalid, Connecting, AwaitingConnect, Forwarding, Closed }

    // Written from delegate callbacks and from caller methods, so the transitions that matter are
    // rechecked under terminationLock.
    @Volatile
    private var state = State.Invalid
    // Guards the state transitions into AwaitingConnect, Forwarding and Closed and the readiness
    // and disconnect notifications, so each of them happens at most once.
    private val terminationLock = Object()
    private var connection: KLMASQUEConnection? = null
    // -1 means no request stream is open; it is set when the stream is opened and reset to -1 by
    // terminate.
    private var requestStreamId: Long = -1
    // Accumulates response bytes until the CONNECT response can be parsed; it is capped at 64 KiB
    // in masqueStreamDidRead.
    private var connectResponseBuffer = ByteArray(0)
    // These three flags keep didConnect, didDisconnect and didBecomeReadyToForward to one call
    // each per socket.
    private var connectNotified = false
    private var disconnectNotified = false
    private var readyNotified = false
    /** The [KLConnectionPoolManager.networkGeneration] this socket's dial began in. */
    var networkGenerationAtDial: Long = 0
        private set
    /**
     * Set once the CONNECT is accepted: `true` when [connectionAdoptionHandler] kept
     * the connection, in which case termination never tears it down.
     */
    private var connectionAdopted: Boolean = false
    /**
     * Asked after the CONNECT is accepted whether the connection is kept; receives
     * the connection and [networkGenerationAtDial]. A thrown error counts as `false`.
     */
    var connectionAdoptionHandler: ((KLMASQUEConnection, Long) -> Boolean)? = null
    // Unwraps the data frames that arrive on the request stream after the CONNECT; the pooled path
    // does not use it.
    private val dataFrameReader = KLMASQUEDataFrameReader()

    init {
        // Tells the base adapter this socket rides on a shared connection.
        if (poolStream != null) {
            isMultiplexed = true
        }
    }

    /** A pooled stream becomes forwardable as soon as the shared connection is up. */
    override fun muxStreamDidBecomeReady(stream: KLMuxStream) {
        // Identity checks drop callbacks from any other stream; a late ready signal after close or
        // forwarding is also ignored.
        if (stream !== poolStream || state != State.AwaitingConnect) return
        establishForwarding()
    }

    override fun muxStreamDidRead(stream: KLMuxStream, data: ByteArray) {
        if (stream !== poolStream || state != State.Forwarding) return
        // Empty reads are neither counted nor forwarded.
        if (data.isEmpty()) return
        delegate?.recordDataLength(data.size.toLong(), false)
        delegate?.didRead(data, this)
    }

    override fun muxStreamDidWrite(stream: KLMuxStream, tag: Int?) {
        if (stream !== poolStream || state != State.Forwarding) return
        delegate?.didWrite(null, this)
    }

    override fun muxStreamDidClose(stream: KLMuxStream, error: Exception?) {
        if (stream !== poolStream) return
        // A closed stream never takes the shared connection down.
        terminate(error, remoteClosed = true, skipTeardown = true)
    }

    override fun initInternalSocket() {
        // Nothing to create here; the connection is made in openSocket.
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        // Stops here if the base class already marked the session as cancelled.
        if (isCancelled()) return
        val host = session.host
        val port = session.port
        // A missing host, or a port that is null or not positive, closes immediately; there is no
        // connection yet to tear down.
        if (host.isNullOrBlank() || port == null || port <= 0) {
            terminate(null, remoteClosed = true, skipTeardown = true)
            return
        }
        // Pooled path: the stream opens over the shared connection, and readiness arrives through
        // muxStreamDidBecomeReady.
        poolStream?.let { stream ->
            state = State.AwaitingConnect
            stream.delegate = this
            stream.session = session
            stream.open()
            return
        }
        state = State.Connecting
        // Recorded before dialing so the adoption handler can compare it with the current
        // generation once the CONNECT succeeds.
        networkGenerationAtDial = KLConnectionPoolManager.networkGeneration
        // The config is copied with this adapter's underlyingProxyFactory so the dial goes through
        // any configured upstream proxy.
        val connection = connectionFactory(
            config.copy(underlyingProxyFactory = underlyingProxyFactory),
        )
        this.connection = connection
        connection.delegate = this
        connection.connect()
    }

    override fun startAdapter() {
        // Readiness needs both chosen and the Forwarding state; whichever of startAdapter or
        // establishForwarding comes last fires the notification.
        chosen = true
        notifyReadyIfPossible()
    }

    override fun readData() {
        if (state != State.Forwarding) return
        poolStream?.let {
            it.requestRead()
            return
        }
        // Without an open request stream there is nothing to read from.
        if (requestStreamId < 0) return
        connection?.requestStreamRead(requestStreamId)
    }

    override fun write(data: ByteArray, tag: Int?) {
        if (state != State.Forwarding) return
        if (data.isEmpty()) return
        poolStream?.let { stream ->
            if (stream.isOpen) {
                delegate?.recordDataLength(data.size.toLong(), true)
                stream.write(data)
            }
            return
        }
        val connection = connection ?: return
        if (requestStreamId < 0) return
        // The payload is wrapped in a data frame, and its unframed length is counted only if the
        // connection accepts the write.
        if (connection.writeData(requestStreamId, KLMASQUEProtocol.dataFrame(data), tag)) {
            delegate?.recordDataLength(data.size.toLong(), true)
        }
    }

    override fun disconnect() {
        terminate(null, remoteClosed = false, skipTeardown = false)
    }

    override val supportsUnderlyingProxy: Boolean get() = true

    override fun masqueConnectionDidConnect(connection: KLMASQUEConnection) {
        // Stale or repeated connect callbacks, or ones that arrive after termination, are ignored.
        if (connection !== this.connection || state != State.Connecting) return
        val host = session?.host
        if (host == null) {
            terminate(null, remoteClosed = true, skipTeardown = false)
            return
        }
        val port = session?.port
        if (port == null) {
            terminate(null, remoteClosed = true, skipTeardown = false)
            return
        }
        // The state is rechecked under the lock because terminate may have run since the check
        // above; the early return also exits openRequestStream's caller without writing.
        synchronized(terminationLock) {
            if (state != State.Connecting) return
            state = State.AwaitingConnect
            requestStreamId = connection.openRequestStream(this)
        }
        // A negative id means the connection could not open a stream, so the whole connection is
        // torn down.
        if (requestStreamId < 0) {
            terminate(null, remoteClosed = true, skipTeardown = false)
            return
        }
        // The request names the target from the session, and also the proxy's own host and port
        // from config.
        val request = KLMASQUEProtocol.connectRequest(host, port, mode, token, config.host, config.port)
        if (!connection.writeData(requestStreamId, request, -1)) {
            terminate(null, remoteClosed = false, skipTeardown = false)
        }
    }

    override fun masqueConnectionDidClose(connection: KLMASQUEConnection, error: Exception?) {
        if (connection !== this.connection) return
        terminate(error, remoteClosed = true, skipTeardown = true)
    }

    override fun masqueStreamDidRead(streamId: Long, data: ByteArray) {
        if (streamId != requestStreamId) return
        if (state == State.Closed) return
        if (data.isEmpty()) return
        when (state) {
            State.AwaitingConnect -> {
                // Response bytes can arrive split across several reads, so they are appended and
                // the parse is retried over the whole buffer each time.
                connectResponseBuffer += data
                when (val result = KLMASQUEProtocol.parseConnectResponse(connectResponseBuffer, streamId)) {
                    KLMASQUEConnectParseResult.Incomplete -> {
                        // An unparsed response larger than 65536 bytes aborts the tunnel.
                        if (connectResponseBuffer.size > 64 * 1024) {
                            terminate(null, remoteClosed = false, skipTeardown = false)
                        }
                    }
                    is KLMASQUEConnectParseResult.Failure ->
                        terminate(null, remoteClosed = false, skipTeardown = false)
                    is KLMASQUEConnectParseResult.Success -> {
                        // Clears the buffer before any forwarding; bytes after the response are
                        // handed on through result.remaining.
                        connectResponseBuffer = ByteArray(0)
                        // From here on the stream is only read when a read is requested.
                        connection?.setStreamReadOnDemand(streamId, true)
                        establishForwarding()
                        // Any data frames that arrived in the same read as the response are
                        // delivered right away.
                        deliverFramedData(result.remaining)
                    }
                }
            }
            State.Forwarding -> {
                if (!deliverFramedData(data)) {
                    // Nothing was delivered, so no one will ask for more; re-arm the read.
                    connection?.requestStreamRead(streamId)
                }
            }
            else -> {}
        }
    }

    // Returns true only if the reader yielded payload that was passed to the delegate; the caller
    // uses false to re-arm the read itself.
    private fun deliverFramedData(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        val payload = dataFrameReader.feed(bytes)
        if (payload.isEmpty()) return false
        delegate?.recordDataLength(payload.size.toLong(), false)
        delegate?.didRead(payload, this)
        return true
    }

    override fun masqueStreamDidClose(streamId: Long, error: Exception?) {
        if (streamId != requestStreamId) return
        terminate(error, remoteClosed = true, skipTeardown = false)
    }

    override fun masqueStreamDidWrite(streamId: Long, tag: Int?) {
        if (streamId != requestStreamId || state != State.Forwarding) return
        delegate?.didWrite(null, this)
    }

    private fun establishForwarding() {
        // Only the first caller that finds AwaitingConnect moves to Forwarding, so a ready signal
        // racing with a parsed response cannot establish twice.
        val wasAwaiting = synchronized(terminationLock) {
            if (state != State.AwaitingConnect) {
                false
            } else {
                state = State.Forwarding
                true
            }
        }
        if (!wasAwaiting) return
        status = KLSocketStatus.Established
        // Ask the handler whether the connection is kept; any error means it is not.
        connection?.let { connection ->
            connectionAdopted = runCatching {
                connectionAdoptionHandler?.invoke(connection, networkGenerationAtDial) == true
            }.getOrDefault(false)
        }
        if (!connectNotified) {
            connectNotified = true
            delegate?.didConnect(this)
        }
        notifyReadyIfPossible()
    }

    private fun notifyReadyIfPossible() {
        val d = synchronized(terminationLock) {
            // This return exits notifyReadyIfPossible itself, because synchronized takes an inline
            // lambda.
            if (state != State.Forwarding || !chosen || readyNotified) return
            readyNotified = true
            delegate
        }
        // The delegate is read under the lock but called outside it, so its callback cannot run
        // while the lock is held.
        d?.didBecomeReadyToForward(this)
    }

    private fun terminate(error: Exception?, remoteClosed: Boolean, skipTeardown: Boolean) {
        // The Closed check makes terminate idempotent; only the first call tears down and
        // notifies.
        val d = synchronized(terminationLock) {
            if (state == State.Closed) return
            state = State.Closed
            status = KLSocketStatus.Disconnecting
            poolStream?.let { stream ->
                // Pooled: never tear down the shared connection — only this stream.
                stream.delegate = null
                // When the remote already closed the stream, calling close again is skipped.
                if (!remoteClosed) stream.close()
            } ?: run {
                val connection = connection
                // The request stream is closed locally only when the close did not come from the
                // remote side.
                if (!remoteClosed && requestStreamId >= 0 && connection != null) {
                    connection.closeStream(requestStreamId)
                }
                // An adopted connection is owned elsewhere; never tear it down here.
                if (!connectionAdopted && !skipTeardown) {
                    this.connection?.delegate = null
                    this.connection?.disconnect()
                }
            }
            // From here on, late stream callbacks fail their streamId check and are dropped.
            requestStreamId = -1
            super.disconnect()
            status = KLSocketStatus.Closed
            if (!disconnectNotified) {
                disconnectNotified = true
                delegate
            } else null
        }
        // didDisconnect runs outside the lock, and only for the first terminate.
        d?.didDisconnect(this)
    }
}
