/*
 * Wraps a raw TCP transport as an adapter socket. It keeps the lifecycle status, a cancelled flag
 * and byte counters under one lock, and passes reads and writes to the transport. It also relays
 * the transport's callbacks to its own delegate. The usual order is initInternalSocket, then
 * openSocket (Connecting), then tcpSocketDidConnect (Established), then disconnect
 * (Disconnecting). tcpSocketDidClose always ends in Closed. Once cancelled is set, later open and
 * connect transitions are ignored and reads and writes are dropped.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.TCP.KLFastOpenCapable
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPDialState
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import com.CalreZa.KLNEKit.Utils.KLEgressBindable

/**
 * Registers itself as the transport's delegate in initInternalSocket, so connect, read and close
 * callbacks come back to this object.
 */
open class KLAdapterSocket : KLSocket(), KLTCPSocketDelegate {

    /**
     * Guards socketStatus, cancelled, writeSize and readSize together, so status changes and
     * counter snapshots stay consistent.
     */
    private val stateLock = Any()

    private var socketStatus: KLSocketStatus = KLSocketStatus.Invalid

    override var status: KLSocketStatus
        get() = synchronized(stateLock) { socketStatus }
        set(value) {
            synchronized(stateLock) { socketStatus = value }
        }

    open var poolEndpointKey: String? = null

    open var isMultiplexed: Boolean = false

    /**
     * Set by the first effective disconnect or by any close, and never cleared here.
     */
    private var cancelled: Boolean = false

    open var fromHTTP: Boolean = false

    @Volatile
    open var chosen: Boolean = false

    @Volatile
    open var chainDepth: Int = 0

    open var egressInterfaceName: String? = null
        set(value) {
            field = value
            // Pushed to the current socket right away; initInternalSocket applies it again, so a
            // value set before the socket exists still takes effect.
            applyEgressToRawSocket()
        }

    open var allowOtherInterface: Boolean = false
        set(value) {
            field = value
            applyEgressToRawSocket()
        }

    open var fastOpen: Boolean = false
        set(value) {
            field = value
            // Only a true value reaches the socket; see applyFastOpenToRawSocket.
            applyFastOpenToRawSocket()
        }

    @Volatile
    var negotiatedProxyProtocol: String? = null

    @Volatile
    var nodeSkipsCertVerify: Boolean? = null

    @Volatile
    var underlyingProxyFactory: KLAdapterFactory? = null
        set(value) {
            field = value
            // The lambda reads chainDepth when it is called, not when it is assigned. For example,
            // a chainDepth of 1 at initInternalSocket time builds the transport at depth 2.
            // Assigning null clears the factory.
            transportSocketFactory = value?.let { factory ->
                { KLPolicyTCPSocket.transportSocketWithFactory(factory, chainDepth + 1) }
            }
        }

    @Volatile
    var transportSocketFactory: (() -> KLTCPBaseSocket?)? = null

    private var writeSize: Long = 0
    private var readSize: Long = 0

    open fun applyEgressToRawSocket() {
        // Does nothing when there is no socket or when the socket cannot bind to an egress
        // interface.
        val engressAware = socket as? KLEgressBindable ?: return
        engressAware.egressInterfaceName = egressInterfaceName
        engressAware.allowOtherInterface = allowOtherInterface
    }

    open fun applyFastOpenToRawSocket() {
        if (!fastOpen) return
        (socket as? KLFastOpenCapable)?.fastOpen = true
    }

    @Volatile
    var serverAddress: String? = null

    @Volatile
    var serverDomain: String? = null

    @Volatile
    var serverAddressPort: Int = 0

    /**
     * Set only when the plain KLTCPSocket fallback is used, so a factory-built transport reports
     * None from transportDialState.
     */
    @Volatile
    private var dialledTransport: KLTCPBaseSocket? = null

    open fun transportDialState(): KLTCPDialState {
        return dialledTransport?.dialState ?: KLTCPDialState.None
    }

    open fun serverWasReached(): Boolean = false

    open val sourceIPAddress: String?
        get() = socket?.sourceIPAddress

    open val sourceAddressIsInsideTunnel: Boolean
        get() = socket?.sourceAddressIsInsideTunnel ?: false

    open val supportsUnderlyingProxy: Boolean get() = true

    open fun initInternalSocket() {
        val factory = transportSocketFactory
        // Reset first, so a previous transport's dial state is not reported for the new one.
        dialledTransport = null
        // Falls back to a plain TCP socket when no factory is set or it yields nothing
        val socket = factory?.invoke()
            ?: KLTCPSocket(this).also { dialledTransport = it }
        // The delegate is attached before egress and fast-open settings are applied to the new
        // socket.
        socket.delegate = this
        this.socket = socket
        applyEgressToRawSocket()
        applyFastOpenToRawSocket()
    }

    open fun openSocket(session: KLConnectSession) {
        var changed = false
        synchronized(stateLock) {
            // Moves to Connecting only if not cancelled and not Closed or Disconnecting; otherwise
            // the call has no effect at all, including on session.
            if (!cancelled &&
                socketStatus != KLSocketStatus.Closed && socketStatus != KLSocketStatus.Disconnecting) {
                socketStatus = KLSocketStatus.Connecting
                changed = true
            }
        }
        if (!changed) return
        this.session = session
        val level = KLLogLevel.Verbose
        // Logs only when the level's priority is within the file log level and some log section is
        // enabled; the message lambda is built only in that case.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "Adapter Socket connecting." }, level)
        }
    }

    open fun startAdapter() {
        // The delegate is told asynchronously on the background queue, not before startAdapter
        // returns.
        KLBackgroundQueue.dispatch {
            delegate?.didBecomeReadyToForward(this)
        }
    }

    /**
     * True once the socket is cancelled, or when isDisconnected reports a finished disconnect.
     */
    open fun isCancelled(): Boolean = synchronized(stateLock) { cancelled } || isDisconnected()

    override fun disconnect() {
        var changed = false
        synchronized(stateLock) {
            // Only the first effective call changes state; a repeat call, or a call after Closed,
            // returns early.
            if (!cancelled && socketStatus != KLSocketStatus.Closed) {
                socketStatus = KLSocketStatus.Disconnecting
                changed = true
                cancelled = true
            }
        }
        if (!changed) return
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "Adapter socket to ${socket?.host}:${socket?.port} closed." }, level)
        }
        // A multiplexed socket keeps its raw socket open here; only its status and cancelled flag
        // change.
        if (!isMultiplexed) socket?.closeAfterWriting()
    }

    override fun isDisconnected(): Boolean {
            val status = status
            // Disconnecting counts as disconnected only when the socket is null or already closed.
            return status == KLSocketStatus.Closed ||
                (status == KLSocketStatus.Disconnecting && socket.let { it == null || it.isClosed })
    }

    override fun readData() {
        // Drops the read silently when the socket is cancelled, disconnected or has no socket.
        if (isCancelled() || socket == null) return
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "Read Data" }, level)
        }
        socket?.read()
    }

    override fun write(data: ByteArray, tag: Int?) {
        if (isCancelled() || socket == null) return
        // Counts bytes when they are handed to the socket, not when the write completes.
        synchronized(stateLock) { writeSize += data.size }
        delegate?.recordDataLength(data.size.toLong(), true)
        socket?.writeOwned(data, tag)
    }

    // No-op by default; subclasses may override
    open fun sendRequestForSilentClient() {}

    /**
     * Defaults to zero.
     */
    open fun silentClientRequestDelayMillis(): Long = 0L

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        // readSize counts only bytes reported by this callback.
        synchronized(stateLock) { readSize += data.size }
        delegate?.recordDataLength(data.size.toLong(), false)
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        var changed = false
        synchronized(stateLock) {
            // Same guard as in openSocket, so a connect that arrives after disconnect does not
            // revive the socket or notify the delegate.
            if (!cancelled && socketStatus != KLSocketStatus.Closed &&
                socketStatus != KLSocketStatus.Disconnecting) {
                socketStatus = KLSocketStatus.Established
                changed = true
            }
        }
        if (!changed) return
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "Adapter socket established." }, level)
        }
        delegate?.didConnect(this)
    }

    @Volatile var lastCloseError: Exception? = null
        private set

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, withError: Exception?) {
        // Stored before any logging, so it can be read even if no log line is written.
        lastCloseError = withError
        // A close always forces Closed and cancelled, whatever the earlier state, and takes a
        // snapshot of both counters under the same lock.
        val finalSizes = synchronized(stateLock) {
            socketStatus = KLSocketStatus.Closed
            cancelled = true
            writeSize to readSize
        }
        val developerLevel = KLLogLevel.Developer
        if (developerLevel.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller(
                { "[${socket.host}] ${finalSizes.first} | ${finalSizes.second}" }, developerLevel)
        }
        // Built only inside the log lambdas, so the string costs nothing when logging is off.
        fun closeLine(): String {
            // For example, an exception with message "reset" appends a space, its simple class
            // name, a colon and "reset"; a null message appends the class name with an empty text.
            val errorText = withError?.let { " ${it::class.java.simpleName}: ${it.message ?: ""}" } ?: ""
            val reason = (socket as? KLTCPSocket)?.closeReason ?: "unknown"
            return "Adapter socket closed name=$name target=${session?.host}:${session?.port} " +
                "resolved=${session?.ipAddress ?: "unknown"} remote=${socket.host}:${socket.port} " +
                "status=$status reason=$reason$errorText"
        }
        // Unexpected close errors are warnings; offline refusals and clean closes stay at developer level
        if (withError != null && !KLOfflineRefusedException.isOfflineRefusal(withError)) {
            val warningLevel = KLLogLevel.Warning
            if (warningLevel.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ closeLine() }, warningLevel)
            }
        } else if (developerLevel.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ closeLine() }, developerLevel)
        }
        // The delegate is notified on every close, even when disconnect already ran.
        delegate?.didDisconnect(this)
    }

    fun upstreamRouteKey(): String? = xhttpRouteKey()

    fun xhttpRouteKey(): String? {
        val factory = underlyingProxyFactory ?: return null
        // Returns null without an underlying factory; otherwise the factory's route signature
        // prefixed with "via:".
        return "via:${KLAdapterFactory.routeSignature(factory)}"
    }

}
