package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnectionDelegate
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxFramer
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxReadDemand
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStreamDelegate
import com.CalreZa.KLNEKit.RawSocket.Mux.KLPooledConnection
import com.CalreZa.KLNEKit.RawSocket.Mux.KLSurgeMuxFramer
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPDialState
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate

/**
 * Decorator that turns a freshly-opened [KLAdapterSocket] into a logical-stream endpoint and
 * feeds the resulting transport into a multiplex connection.
 *
 * Lifecycle:
 *   1. Outer [KLSocket] calls [openSocket] -> we forward to [innerAdapter] and stay
 *      .Connecting until inner reports didBecomeReadyToForward.
 *   2. On inner readiness we wrap the inner adapter (or its raw socket) behind a
 *      [KLMultiplexConnection] which takes ownership of the transport and opens the
 *      primary stream.
 *   3. Outer requests a stream -> forwarded to the mux connection.
 *   4. Stream delegate callbacks are filtered by stream identity, then surfaced as if they
 *      came straight from the inner adapter.
 */
public class KLMuxedAdapterSocket(
    public val innerAdapter: KLAdapterSocket,
    endpointKey: String? = null,
    public val muxFramer: KLMuxFramer = KLSurgeMuxFramer(),
    internal val carriesFramesThroughInnerAdapter: Boolean = false,
) : KLAdapterSocket(), KLPooledConnection, KLMultiplexConnectionDelegate, KLMuxStreamDelegate, KLSocketDelegate {

    /**
     * Marks this adapter as multiplexed. endpointKey is used as the pool key when given.
     */
    init { isMultiplexed = true
            poolEndpointKey = endpointKey
    }

    // --- Critical-section state ---

    private var muxConn: KLMultiplexConnection? = null
    private var primaryStream: KLMuxStream? = null
    private var innerTransport: InnerAdapterTransport? = null
    private var muxTransport: MuxTransport? = null
    private var adapterDisconnected = false
    private var muxActive = false
    private var muxWasActivated = false
    private var disconnectNotified = false
    private var readOutstanding = false
    private var connectionWantsRead = false
    /**
     * Guards every field above. Delegate and transport calls are always made after the lock is
     * released.
     */
    private val stateLock = Any()

    /** Networking generation when the inner adapter began dialing. */
    public override var networkGenerationAtDial: Long = 0L
        private set

    // --- Inner adapter handshake ---

    override fun initInternalSocket() {
        // chainDepth and proxy config have to be on innerAdapter BEFORE we mirror its socket.
        innerAdapter.chainDepth = chainDepth
        // transportSocketFactory is passed on only when no underlying proxy factory is set.
        innerAdapter.underlyingProxyFactory = underlyingProxyFactory
        if (underlyingProxyFactory == null) {
            innerAdapter.transportSocketFactory = transportSocketFactory
        }
        innerAdapter.egressInterfaceName = egressInterfaceName
        innerAdapter.allowOtherInterface = allowOtherInterface
        innerAdapter.fastOpen = fastOpen
        innerAdapter.initInternalSocket()
        // The outer socket mirrors the inner adapter's socket, so it must be read after
        // initInternalSocket.
        socket = innerAdapter.socket
    }

    override fun openSocket(session: KLConnectSession) {
        // Check-and-set under one lock so openSocket and forceDisconnect can't interleave.
        synchronized(stateLock) {
            // Opening after a disconnect is ignored, so a closed adapter never goes back to
            // Connecting.
            if (adapterDisconnected) return
            this.session = session
            status = KLSocketStatus.Connecting
        }
        // Recorded before the inner adapter starts dialing, so a network change during the dial is
        // seen as newer.
        networkGenerationAtDial = KLConnectionPoolManager.networkGeneration
        innerAdapter.session = session
        // The delegate is set before openSocket so callbacks fired during opening reach this
        // adapter.
        innerAdapter.delegate = this
        innerAdapter.openSocket(session)
    }

    override fun startAdapter() {
        // If activation already finished, forward the readiness signal ourselves.
        val action = synchronized(stateLock) {
            when {
                adapterDisconnected -> StartAction.None
                // Activation started but produced no primary stream. The inner adapter must not be
                // restarted, since its transport now belongs to the mux connection.
                muxActive && primaryStream != null -> StartAction.NotifyReady
                muxWasActivated -> StartAction.None
                else -> StartAction.StartInner
            }
        }

        when (action) {
            StartAction.StartInner -> innerAdapter.startAdapter()
            StartAction.NotifyReady -> delegate?.didBecomeReadyToForward(this)
            StartAction.None -> Unit
        }
    }

    enum class StartAction { StartInner, NotifyReady, None }

    public override fun transportDialState(): KLTCPDialState = innerAdapter.transportDialState()

    // --- KLSocketDelegate (from inner adapter) ---

    override fun didConnect(socket: KLSocket) {
        // Only events from innerAdapter are surfaced. Anything else is ignored.
        if (socket !== innerAdapter) return
        val alreadyDisconnected = synchronized(stateLock) { adapterDisconnected }
        if (alreadyDisconnected) return
        delegate?.didConnect(this)
    }

    override fun didBecomeReadyToForward(socket: KLSocket) {
        if (socket !== innerAdapter) return
        val alreadyDisconnected = synchronized(stateLock) { adapterDisconnected }
        if (alreadyDisconnected) return
        activateMuxIfPossible()
        val active = synchronized(stateLock) {
            !adapterDisconnected && muxActive && primaryStream != null
        }
        if (active) {
            delegate?.didBecomeReadyToForward(this)
        }
    }

    override fun didRead(data: ByteArray, socket: KLSocket) {
        // Once frames go through the inner adapter, its reads belong to the mux transport.
        val innerXport = synchronized(stateLock) { innerTransport }
        if (innerXport != null) {
            innerXport.deliverRead(data.copyOf())
            return
        }

        // Pass-through only applies before activation. After that, data reaches the delegate only
        // through the primary stream.
        val pre = synchronized(stateLock) { !adapterDisconnected && !muxActive && !muxWasActivated }
        if (pre) delegate?.didRead(data.copyOf(), this) else Unit
    }

    override fun didWrite(data: ByteArray?, socket: KLSocket) {
        val innerXport = synchronized(stateLock) { innerTransport }
        if (innerXport != null) {
            // A null write reports length 0. The outer tag is not carried over to the transport.
            innerXport.deliverWrite((data?.size ?: 0), tag = null)
            return
        }

        val pre = synchronized(stateLock) { !adapterDisconnected && !muxActive && !muxWasActivated }
        if (pre) delegate?.didWrite(data?.copyOf(), this) else Unit
    }

    override fun didReceive(session: KLConnectSession, socket: KLSocket) {
        val alreadyDisconnected = synchronized(stateLock) { adapterDisconnected }
        if (alreadyDisconnected) return
        delegate?.didReceive(session, this)
    }

    override fun didDisconnect(socket: KLSocket) {
        if (socket !== innerAdapter) return
        val closeInnerXport = synchronized(stateLock) {
            val xport = innerTransport
            // The transport is always marked closed here. The adapter state is only cleared below
            // when the mux is not active.
            if (xport != null) {
                xport.markClosed()
                if (muxActive) muxConn else null
            } else {
                null
            }
        }
        if (closeInnerXport != null) {
            // Inner EOF on an activated mux is treated as connection EOF.
            closeInnerXport.remoteDidClose()
            // Adapter state is left as is on this path. Only the mux connection is told about EOF.
            return
        }

        // Hold the lock while clearing state so shutdown and the forceDisconnect/didDisconnect race can't interleave.
        val closeMuxConn: KLMultiplexConnection?
        synchronized(stateLock) {
            adapterDisconnected = true
            muxActive = false
            primaryStream = null
            status = KLSocketStatus.Closed
            innerTransport?.markClosed()
            val conn = muxConn
            muxConn = null
            closeMuxConn = conn
        }
        closeMuxConn?.forceDisconnect()
        // Runs even if the mux never activated; unregistering is unconditional here.
        KLConnectionPoolManager.unregisterPooledConnection(this)
        notifyDisconnectedOnce()
    }

    override fun recordDataLength(bytes: Long, isUpload: Boolean) {
        // Suppressed once frames travel through the inner adapter, because its byte counts include
        // mux framing. Payload lengths are recorded instead in muxStreamDidRead and write.
        val active = synchronized(stateLock) { !adapterDisconnected && innerTransport == null }
        if (active) delegate?.recordDataLength(bytes, isUpload) else Unit
    }

    // --- Mux activation ---

    private fun activateMuxIfPossible() {
        val transport: MuxTransport
        // Claim activation once, under the lock.
        synchronized(stateLock) {
            // muxWasActivated is never reset, so activation happens at most once per adapter, even
            // if it fails.
            if (adapterDisconnected || muxActive || muxWasActivated) return
            if (carriesFramesThroughInnerAdapter) {
                val xport = InnerAdapterTransport(innerAdapter)
                transport = xport
                innerTransport = xport
            } else {
                // Without a raw socket, activation is not claimed and a later readiness callback
                // may retry.
                val raw = innerAdapter.socket ?: return
                transport = RawSocketTransport(raw)
            }
            muxWasActivated = true
            muxTransport = transport
        }
        // Built outside the lock because the constructor and the calls below may call back into
        // this object.
        val newMuxConn = KLMultiplexConnection(
            transport,
            muxFramer,
            KLConnectionPoolManager.maxStreamsPerConnection,
            true,
        ).apply { delegate = this@KLMuxedAdapterSocket }

        // After takeOver, the raw socket's callbacks go to this transport and no longer to the
        // inner adapter.
        newMuxConn.attachToConnectedSocket()
        (transport as? RawSocketTransport)?.takeOver()

        // Open the first stream.
        val stream = newMuxConn.openStream()
        // The stream's delegate is set before primaryStream is published. Callbacks arriving in
        // between are dropped by the primaryStream identity checks.
        stream?.delegate = this

        val shouldEmit = synchronized(stateLock) {
            // A disconnect during activation wins. The new connection is torn down, and the
            // disconnect path has already notified.
            if (adapterDisconnected || stream == null) false
            else {
                muxConn = newMuxConn
                primaryStream = stream
                muxActive = true
                // Lets the readIfIdle call at the end issue the first transport read.
                connectionWantsRead = true
                // readIfIdle() below kicks the first transport read.
                status = KLSocketStatus.Established
                true
            }
        }

        if (!shouldEmit) {
            newMuxConn.forceDisconnect()
            // Only a failed openStream notifies here. If the adapter was already disconnected,
            // that path notified.
            if (stream == null) {
                synchronized(stateLock) { status = KLSocketStatus.Closed }
                notifyDisconnectedOnce()
            }
            return
        }

        val level = KLLogLevel.Verbose
        // The message lambda is evaluated only when verbose logging is enabled.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "Mux activated for ${innerAdapter.name}" }, level)
        }
        readIfIdle()
    }

    /** A transport read completed; the next one waits until the connection asks again. */
    private fun readArrived() {
        // Clearing both flags means the next transport read is issued only after the mux
        // connection calls read() again. A completed read never re-arms itself.
        synchronized(stateLock) { readOutstanding = false; connectionWantsRead = false }
    }

    private fun connectionAsksForRead() {
        synchronized(stateLock) { connectionWantsRead = true }
        readIfIdle()
    }

    private fun readIfIdle() {
        val conn = synchronized(stateLock) {
            val current = muxConn ?: return
            // First check under the lock avoids calling pacedReadDemand when a read is already in
            // flight or nobody asked for one.
            if (readOutstanding || !connectionWantsRead) return
            current
        }

        val demand: KLMuxReadDemand = conn.pacedReadDemand()
        // With 1048576 bytes (1024 × 1024) or more held, no read is issued. connectionWantsRead
        // stays true, so a later readIfIdle from a stream state change or stream close issues it
        // once the held bytes drop.
        if (!demand.wanted || demand.heldBytes >= READ_BUDGET_BYTES) return

        // Claim a read ticket atomically with the transport grab so a disconnect can't slip in
        // between "has transport" and "will issue a read".
        val claim = synchronized(stateLock) {
            // The lock was released while pacedReadDemand ran. Re-check that the same connection
            // is still current and no other caller took the ticket, so at most one read is
            // outstanding.
            if (muxConn !== conn || readOutstanding || !connectionWantsRead) return
            val transport = muxTransport ?: return
            readOutstanding = true
            connectionWantsRead = false
            transport
        }
        claim.issueRead()
    }

    override fun multiplexConnectionDidConnect(connection: KLMultiplexConnection) {
        // Nothing to do: the connection is attached to an already-connected socket.
    }

    override fun multiplexConnectionBecameIdle(connection: KLMultiplexConnection) {
        val isCurrent = synchronized(stateLock) { muxConn === connection }
        // Only add to the pool when actually open.
        if (isCurrent && isAvailable) {
            KLConnectionPoolManager.connectionBecameIdle(this)
        }
    }

    override fun multiplexConnectionDidClose(connection: KLMultiplexConnection) {
        // Identity check so a stale close can't tear down a newer connection's state.
        var closeStream: KLMuxStream? = null
        var notify = false
        synchronized(stateLock) {
            // Also accepted when muxConn is already null, so a close after didDisconnect cleared
            // it still finishes teardown.
            if (muxConn !== connection && muxConn != null) return
            // A primary stream that is closing after held data keeps running so it can finish.
            val current = primaryStream
            // A stream closing after held data keeps the adapter open. Its own muxStreamDidClose
            // later marks the adapter closed and notifies.
            closeStream = current?.takeIf { it.isClosingAfterHeld }
            muxConn = null
            muxActive = false
            if (closeStream == null) {
                // Notify only when a primary stream existed. Without one, the adapter was already
                // torn down or never reached Established.
                notify = current != null
                primaryStream = null
                adapterDisconnected = true
                status = KLSocketStatus.Closed
            }
        }
        // Unregistered even when the primary stream stays alive, so the pool never hands out a
        // closed connection.
        KLConnectionPoolManager.unregisterPooledConnection(this)
        if (notify) notifyDisconnectedOnce()
    }

    override fun multiplexConnectionStreamDidClose(connection: KLMultiplexConnection, stream: KLMuxStream) {
        // Ignore callbacks from a connection that is no longer current.
        val isCurrent = synchronized(stateLock) { muxConn === connection }
        if (isCurrent) readIfIdle()
    }

    override fun multiplexConnectionStreamReadStateDidChange(
        connection: KLMultiplexConnection,
        stream: KLMuxStream,
    ) {
        val isCurrent = synchronized(stateLock) { muxConn === connection }
        if (isCurrent) readIfIdle()
    }

    // --- KLMuxStreamDelegate ---

    override fun muxStreamDidRead(stream: KLMuxStream, data: ByteArray) {
        val isPrimary = synchronized(stateLock) { stream === primaryStream && !adapterDisconnected }
        if (!isPrimary) return
        val dataCopy = data.copyOf()
        // Download length counts payload bytes, not mux frames.
        delegate?.recordDataLength(dataCopy.size.toLong(), false)
        delegate?.didRead(dataCopy, this)
    }

    override fun muxStreamDidWrite(stream: KLMuxStream, tag: Int?) {
        val isPrimary = synchronized(stateLock) { stream === primaryStream && !adapterDisconnected }
        // The stream's write tag is not forwarded. The delegate receives null data.
        if (isPrimary) delegate?.didWrite(null, this)
    }

    override fun muxStreamDidClose(stream: KLMuxStream, error: Exception?) {
        val shouldFire = synchronized(stateLock) {
            // Only the primary stream's close ends the adapter. Other streams on the connection
            // are ignored.
            if (stream !== primaryStream) false
            else {
                primaryStream = null
                adapterDisconnected = true
                status = KLSocketStatus.Closed
                true
            }
        }
        if (shouldFire) notifyDisconnectedOnce()
    }

    // --- KLPooledConnection ---

    override fun openStream(): KLMuxStream? {
        val conn = synchronized(stateLock) { muxConn }
        return conn?.openStream()
    }

    override val canAcceptMoreStreams: Boolean
        get() {
            val conn = synchronized(stateLock) { muxConn }
            return conn?.canAcceptMoreStreams ?: false
        }

    override val activeStreamCount: Int
        get() {
            val conn = synchronized(stateLock) { muxConn }
            return conn?.activeStreamCount ?: 0
        }

    override val endpointKey: String
        get() = poolEndpointKey ?: innerAdapter.name ?: "muxed"

    override val isAvailable: Boolean
        get() {
            val conn = synchronized(stateLock) { muxConn }
            return conn != null && conn.isOpen
        }

    override val supportsUnderlyingProxy: Boolean
        get() = innerAdapter.supportsUnderlyingProxy

    // --- KLAdapterSocket: forward contract ---

    public override fun readData() {
        val (shouldForwardInner, stream) = synchronized(stateLock) {
            if (adapterDisconnected) false to null
            else if (muxWasActivated) false to primaryStream
            else true to null
        }
        // Pre-mux: forward the read to the inner adapter; after activation, ask the primary stream.
        when {
            shouldForwardInner -> innerAdapter.readData()
            // After activation with no primary stream, a read request does nothing.
            stream != null -> stream.requestRead()
        }
    }

    public override fun write(data: ByteArray, tag: Int?) {
        // Copied so the caller may reuse its buffer after write returns.
        val payload = data.copyOf()
        // Route through the primary mux stream if active.
        val stream = synchronized(stateLock) {
            if (adapterDisconnected || !muxActive) null else {
                primaryStream?.takeIf { it.isOpen }
            }
        }

        when {
            stream != null -> {
                stream.write(payload)
                delegate?.recordDataLength(payload.size.toLong(), true)
            }
            else -> {
                // Once activation has started, a write with no open primary stream is dropped
                // rather than sent raw.
                val writeInner = synchronized(stateLock) { !adapterDisconnected && !muxWasActivated }
                if (writeInner) innerAdapter.write(payload, tag) else Unit
            }
        }
    }

    public override fun disconnect() {
        // Decide everything under one lock hold, then call out.
        val state = synchronized(stateLock) {
            // Idempotent. Only the first call decides how to close.
            if (adapterDisconnected) return
            adapterDisconnected = true
            status = KLSocketStatus.Disconnecting
            val activeStream = primaryStream
            val activated = muxWasActivated
            // Active stream: close it and send no notification here. muxStreamDidClose sends it
            // when the primary stream reports closing.
            if (activated && activeStream != null) {
                CloseState(activeStream, false, false)
            } else {
                // Not activated: close outer and inner, and the notification comes from the inner
                // adapter's didDisconnect. Activated without a stream: notify directly and leave
                // the inner adapter to the mux connection.
                CloseState(null, !activated, activated)
            }
        }
        state.stream?.close()
        if (state.closeInner) {
            super.disconnect()
            innerAdapter.disconnect()
        }
        if (state.notifyDirectly) {
            synchronized(stateLock) { status = KLSocketStatus.Closed }
            notifyDisconnectedOnce()
        }
    }

    /**
     * Runs regardless of adapterDisconnected. A second call is harmless because
     * notifyDisconnectedOnce sends at most one notification.
     */
    public override fun forceDisconnect() {
        val connToClose = synchronized(stateLock) {
            adapterDisconnected = true
            muxActive = false
            primaryStream = null
            status = KLSocketStatus.Disconnecting
            val moved = muxConn
            muxConn = null
            moved
        }
        KLConnectionPoolManager.unregisterPooledConnection(this)
        connToClose?.forceDisconnect()
        // Forward to the inner adapter so its transport is torn down too.
        innerAdapter.disconnect()
        // Mark closed synchronously so external polling sees a consistent state.
        synchronized(stateLock) { status = KLSocketStatus.Closed }
        notifyDisconnectedOnce()
    }

    /**
     * Guarantees at most one didDisconnect. The delegate is read under the lock but called outside
     * it.
     */
    private fun notifyDisconnectedOnce() {
        val toNotify = synchronized(stateLock) {
            if (disconnectNotified) return
            disconnectNotified = true
            delegate
        }
        toNotify?.didDisconnect(this)
    }

    /** What [disconnect] has to do once the lock is released. */
    data class CloseState(
        val stream: KLMuxStream?,
        val closeInner: Boolean,
        val notifyDirectly: Boolean,
    )

    /**
     * KLTCPBaseSocket bridge that carries mux frames through an adapter socket.
     * Reads and writes the adapter reports to us are handed on to this transport's delegate.
     */
    inner class InnerAdapterTransport(
        private val adapter: KLAdapterSocket,
    ) : MuxTransport() {
        @Volatile
        private var closed = false

        /**
         * Reports an empty host and port 0 while the adapter has no socket.
         */
        override val host: String
            get() = adapter.socket?.host ?: ""

        override val port: Int
            get() = adapter.socket?.port ?: 0

        override val isClosed: Boolean
            get() = closed

        override fun write(data: ByteArray) {
            write(data, null)
        }

        override fun write(data: ByteArray, tag: Int?) {
            // Writes and reads on a closed transport are dropped silently.
            if (!closed) adapter.write(data, tag)
        }

        override fun issueRead() {
            if (!closed) adapter.readData()
        }

        /**
         * Idempotent. Closing the transport disconnects the inner adapter.
         */
        public override fun close() {
            if (closed) return
            closed = true
            adapter.disconnect()
        }

        override fun connect(host: String, port: Int, enableTLS: Boolean, tlsSNI: String?, skipCertVerification: Boolean, alpn: List<String>) {
            // No-op: the inner adapter already owns its connection.
        }

        fun deliverRead(data: ByteArray) {
            if (closed) return
            // readArrived runs before the data is handed on. If the delegate asks for another read
            // inside tcpSocketDidRead, readOutstanding is already false, so that request is not
            // swallowed.
            readArrived()
            delegate?.tcpSocketDidRead(this, data)
        }

        fun deliverWrite(length: Int, tag: Int?) {
            if (closed) return
            delegate?.tcpSocketDidWrite(this, length, tag)
        }

        fun markClosed() {
            closed = true
        }
    }

    /** Transport handed to the multiplex connection; its reads are paced by the outer adapter. */
    abstract inner class MuxTransport : KLTCPBaseSocket() {
        abstract fun issueRead()

        /**
         * Read requests from the mux connection never reach the transport directly. They go
         * through the pacing in readIfIdle, and the argument is ignored.
         */
        final override fun read(length: Long?) {
            connectionAsksForRead()
        }

        final override fun read(toData: ByteArray) {
            connectionAsksForRead()
        }
    }

    /** KLTCPBaseSocket adapter around a raw socket that's now owned by a multiplex connection. */
    inner class RawSocketTransport(private val raw: KLTCPBaseSocket) : MuxTransport(), KLTCPSocketDelegate {
        override val host: String get() = raw.host
        override val port: Int get() = raw.port
        override val isClosed: Boolean get() = raw.isClosed

        override fun write(data: ByteArray) {
            raw.write(data, null)
        }

        override fun write(data: ByteArray, tag: Int?) {
            raw.write(data, tag)
        }

        override fun issueRead() {
            // The raw socket's read is called with no arguments; the data arrives in
            // tcpSocketDidRead.
            raw.read()
        }

        public override fun close() {
            raw.close()
        }

        override fun connect(host: String, port: Int, enableTLS: Boolean, tlsSNI: String?, skipCertVerification: Boolean, alpn: List<String>) {
            // No-op: the wrapped raw socket is already opened by the inner adapter.
        }

        fun takeOver() {
            raw.delegate = this
        }

        override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
            // Cleared before delivery so a read requested from inside the callback can be issued
            // straight away.
            readArrived()
            delegate?.tcpSocketDidRead(this, data)
        }

        override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
            delegate?.tcpSocketDidWrite(this, length, tag)
        }

        override fun tcpSocketDidCloseReadStream(socket: KLTCPBaseSocket) {
            delegate?.tcpSocketDidCloseReadStream(this)
        }

        override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
            delegate?.tcpSocketDidClose(this, error)
        }

        override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
            delegate?.tcpSocketDidConnect(this)
        }
    }

    private companion object {
        // Bytes the connection may hold before further transport reads are held back.
        const val READ_BUDGET_BYTES: Long = 1048576L
    }
}
