/*
 * Wraps an accepted client TCP connection as the proxy side of a tunnel, holding its
 * KLProxySocketRecord and reporting socket events to a delegate. The init block fills the record
 * with the target host and port and the client's source address, makes itself the socket's
 * delegate and marks the socket Established. Status and cancellation share stateLock: disconnect
 * moves the socket to Disconnecting once, and the close callback later sets Closed, logs and tells
 * the delegate. Before routing, resolveLocalProcessInfoIfNeeded can look up the local process that
 * owns the connection and then continue, waiting at most a short time. The companion maps dial
 * failures to SOCKS5 reply codes, and the open hooks do little or nothing here.
 */
package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.Manager.KLDumpManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLProtectRefusedException
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Record.KLTunnelCloseReason
import com.CalreZa.KLNEKit.Tunnel.KLTunnel
import com.CalreZa.KLNEKit.Utils.KLEgressInterfaceUnavailableException
import com.CalreZa.KLNEKit.Utils.KLLocalProcessLookup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

open class KLProxySocket(socket: KLTCPBaseSocket? = null, host: String, port: Int, record: KLProxySocketRecord) : KLSocket(), KLTCPSocketDelegate {
    companion object {
        const val PROCESS_LOOKUP_WAIT_MILLIS = 100L
        /**
         * Shared by every instance through the companion, so a burst of slow lookups logs at most
         * one warning per 30 seconds.
         */
        private val PROCESS_LOOKUP_WARNING_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(30)
        /**
         * Zero means no late-lookup warning has been logged yet.
         */
        private val lastLateProcessWarningNanos = AtomicLong(0L)
        /**
         * A SupervisorJob keeps one failing routing continuation from cancelling the others, and
         * the continuations run off the lookup and scheduler threads.
         */
        private val routingScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        /**
         * Checks the exception type, then its class name, then its lowercased message, and returns
         * false for null. For example, a ConnectException with message "Connect timed out" counts
         * as a timeout.
         */
        fun dialErrorIsTimeout(e: Exception?): Boolean {
            if (e == null) return false
            if (e is java.net.SocketTimeoutException || e is java.util.concurrent.TimeoutException) return true
            if (e.javaClass.simpleName.contains("Timeout")) return true
            val msg = e.message?.lowercase().orEmpty()
            return msg.contains("timed out") || msg.contains("timeout")
        }

        /** Maps a dial failure to a SOCKS5 reply code. */
        @Suppress("ReturnCount")
        fun socks5ReplyForDialError(e: Exception?, reason: KLTunnelCloseReason): Int {
            // The order of checks matters: ResolveFail gives 4 whatever the exception is, and a
            // protect refusal skips every message test and ends at 1. SocketTimeoutException gives
            // 6, any message containing "refused" gives 5, and "Network is down" gives 3.
            if (reason == KLTunnelCloseReason.ResolveFail) {
                return 4 // host unreachable
            }
            if (e is java.net.UnknownHostException) {
                return 4 // host unreachable
            }
            if (e != null) {
                if (e is KLEgressInterfaceUnavailableException) {
                    return 3 // network unreachable
                }
                if (!KLProtectRefusedException.isProtectRefusal(e)) {
                    if (dialErrorIsTimeout(e)) {
                        return 6 // TTL expired
                    }
                    if (e is java.net.NoRouteToHostException) {
                        return 4 // host unreachable
                    }
                    val msg = e.message?.lowercase().orEmpty()
                    if (e is java.net.ConnectException && msg.contains("refused") ||
                        (msg.contains("refused"))
                    ) {
                        return 5 // connection refused
                    }
                    if (msg.contains("network is unreachable") || msg.contains("network is down")) {
                        return 3 // network unreachable
                    }
                    if (msg.contains("no route to host") || msg.contains("host is down") ||
                        msg.contains("host unreachable") || msg.contains("host is unreachable")
                    ) {
                        return 4 // host unreachable
                    }
                }
            }
            return 1 // general failure
        }
    }

    /**
     * Assigned in the init block.
     */
    lateinit var record: KLProxySocketRecord
    /**
     * The base class reports no relayed activity time.
     */
    open val relayedActivityTime: Float?
        get() = null
    private val stateLock = Any()
    /**
     * Set only by disconnect, under stateLock.
     */
    private var cancelled = false
    open var tunnelId: Int? = null
    @Volatile
    open var isMitmActive: Boolean = false
    @Volatile
    private var processInfoResolved = false
    @Volatile
    private var processNameKnown = false
    open var shouldDump = false
    private var socketStatus: KLSocketStatus = KLSocketStatus.Invalid
    override var status: KLSocketStatus
        get() = synchronized(stateLock) { socketStatus }
        set(value) = synchronized(stateLock) { socketStatus = value }

    open val isCancelled: Boolean
        get() = synchronized(stateLock) {
            cancelled || socketStatus == KLSocketStatus.Closed
        }

    /**
     * Discards dump data captured so far, keyed by tunnelId or else the record id, and decides
     * again whether to dump, using the record host or else the server host.
     */
    fun markMitmActive() {
        isMitmActive = true
        val visibleId = tunnelId ?: record.id
        KLDumpManager.cleanSendData(visibleId)
        KLDumpManager.cleanReceiveData(visibleId)
        shouldDump = KLDumpManager.shouldDumpData(record.host ?: record.serverHost)
    }

    /**
     * The continuation runs on the caller's thread when the lookup is skipped or answers at once.
     * Otherwise tookResult lets only the first of the lookup callback and the 100 ms timeout
     * launch it.
     */
    fun resolveLocalProcessInfoIfNeeded(then: () -> Unit) {
        if (processInfoResolved) {
            then()
            return
        }
        processInfoResolved = true
        val port = record.fromPort
        val supported = KLLocalProcessLookup.isSupported
        // Skips the lookup when it is unsupported, the source port is unknown, or the source
        // address is not local.
        if (!supported || port == null || !KLLocalProcessLookup.isLocalSourceAddress(record.fromHost)) {
            then()
            return
        }
        // Passes 0 as the local port when there is no socket.
        val connection = KLLocalProcessLookup.Connection(record.fromHost, port, socket?.sourceIPAddress, socket?.localEndpointPort ?: 0)
        val tookResult = AtomicBoolean(false)
        val timeoutHandle = AtomicReference<ScheduledFuture<*>?>(null)
        when (val lookup = KLLocalProcessLookup.lookup(connection, 0L) { info ->
            if (tookResult.compareAndSet(false, true)) {
                timeoutHandle.get()?.cancel(false)
                info?.let { applyLocalProcessInfo(it) }
                // The continuation is launched on routingScope, so it does not run on the
                // callback's thread.
                routingScope.launch { then() }
            } else if (info != null && !isCancelled) {
                // The answer arrived after routing went on: record it anyway.
                applyLocalProcessInfo(info)
                // Tells the delegate so it can use the late process name.
                delegate?.didResolveProcessInfo(this)
            }
        }) {
            is KLLocalProcessLookup.Lookup.Answered -> {
                // An immediate answer may carry no info, and routing then goes on without a name.
                lookup.info?.let { applyLocalProcessInfo(it) }
                then()
            }
            KLLocalProcessLookup.Lookup.Late -> {
                // Races the lookup callback: whichever wins tookResult first continues routing.
                val timeout = KLTunnel.timeoutScheduler.schedule(Runnable {
                    if (tookResult.compareAndSet(false, true)) {
                        warnLateProcessLookup(port)
                        routingScope.launch { then() }
                    }
                }, PROCESS_LOOKUP_WAIT_MILLIS, TimeUnit.MILLISECONDS)
                // The callback may finish before the handle is stored and so find nothing to
                // cancel. Checking tookResult after storing it cancels the timeout in that case.
                timeoutHandle.set(timeout)
                if (tookResult.get()) {
                    timeout.cancel(false)
                }
            }
        }
    }

    private fun applyLocalProcessInfo(info: KLLocalProcessLookup.ProcessInfo) {
        record.processIdentifier = info.processIdentifier
        record.processName = info.processName
        // An empty path is stored as null.
        record.processPath = info.processPath.takeIf { it.isNotEmpty() }
        processNameKnown = true
    }

    private fun warnLateProcessLookup(port: Int) {
        val now = System.nanoTime()
        val last = lastLateProcessWarningNanos.get()
        // Logs the first warning, or the first one 30 seconds after the last. With warnings at 0
        // s, 10 s and 31 s, the one at 10 s is dropped. The compareAndSet lets only one of several
        // threads log in the same window.
        if (last == 0L || now - last >= PROCESS_LOOKUP_WARNING_INTERVAL_NANOS) {
            if (lastLateProcessWarningNanos.compareAndSet(last, now)) {
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "Process of ${record.fromHost}:$port not known within ${PROCESS_LOOKUP_WAIT_MILLIS} ms; routing without a process name" }, level)
                }
            }
        }
    }

    /**
     * The base class does nothing beyond the cancellation check.
     */
    open fun respondTo(adapterSocket: KLAdapterSocket) {
        if (this.isCancelled) {
            return
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        if (this.isCancelled) {
            return
        }
        // The caller's tag is not passed on, and nothing is written once the socket is cancelled
        // or closed.
        socket?.writeOwned(data, null)
    }

    open fun answerDialFailure(
        e: Exception?,
        reason: KLTunnelCloseReason,
    ): Boolean {
        // Returning false means the base class gives the client no reply to a dial failure.
        return false
    }

    open fun prepareErrorClose() {
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
    }

    /**
     * Closed is set first so that isCancelled is already true when the delegate hears of the
     * close. The message is built in a lambda, so it is formatted only if it is actually logged.
     */
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        synchronized(stateLock) {
            socketStatus = KLSocketStatus.Closed
        }
        val message = {
            val reason = (socket as? KLTCPSocket)?.closeReason ?: "unknown"
            val errorDescription = e?.let { " ${it::class.java.simpleName}: ${it.message ?: ""}" }.orEmpty()
            val tunnelId = tunnelId ?: -1
            buildString {
                append("Proxy socket closed tunnelId=")
                append(tunnelId)
                append(" client=")
                append(socket.host)
                append(":")
                append(socket.port)
                append(" target=")
                append(record.host)
                append(":")
                append(record.port)
                append(" status=")
                // Normally prints Closed, which was set at the top of this method.
                append(status)
                append(" reason=")
                append(reason)
                append(errorDescription)
            }
        }
        val manager = KLLogManager
        // A close with an error logs at Warning level, and a clean close logs at Developer level.
        if (e != null) {
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ message() }, level)
            }
        } else {
            val level = KLLogLevel.Developer
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ message() }, level)
            }
        }
        // The delegate is told only after logging.
        delegate?.didDisconnect(this)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
    }

    open fun openSocket() {
        if (this.isCancelled) {
            return
        }
    }

    /**
     * Only the first call before the socket closes takes effect, so repeated calls do nothing.
     * closeAfterWriting runs outside the lock.
     */
    override fun disconnect() {
        var shouldClose = false
        synchronized(stateLock) {
            if (!cancelled && socketStatus != KLSocketStatus.Closed) {
                socketStatus = KLSocketStatus.Disconnecting
                cancelled = true
                shouldClose = true
            }
        }
        if (shouldClose) {
            socket?.closeAfterWriting()
        }
    }

    override fun readData() {
        // Nothing is read after cancellation or when there is no socket.
        if (this.isCancelled || socket == null) {
            return
        }
        socket?.read()
    }

    /**
     * Also true while Disconnecting if the socket has closed or is absent, because a null isClosed
     * is not equal to false.
     */
    override fun isDisconnected(): Boolean =
        status == KLSocketStatus.Closed || (status == KLSocketStatus.Disconnecting && socket?.isClosed != false)

    /**
     * Stays null until a lookup has applied real process info, so the placeholder name is never
     * exposed.
     */
    val knownProcessName: String?
        get() = if (processNameKnown) record.processName else null

    init {
        this.socket = socket
        // Routes the TCP callbacks to this object, and the status becomes Established even when no
        // socket is given.
        this.socket?.delegate = this
        status = KLSocketStatus.Established

        this.record = record
        record.serverHost = host
        record.serverPort = port
        // Without a socket this placeholder reads "null:null".
        record.processName = "${socket?.host}:${socket?.port}"
        record.fromHost = socket?.host
        record.fromPort = socket?.port
    }
}
