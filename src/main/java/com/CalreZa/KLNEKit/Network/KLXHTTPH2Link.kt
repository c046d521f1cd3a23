/*
 * Shares one HTTP/2 connection among several users, each of which owns streams by stream id.
 * connect wraps the socket for REALITY, uTLS or plain TLS and arms a timeout watchdog.
 * tcpSocketDidConnect checks the ALPN result, starts a KLHTTP2ClientSession and reports
 * completion. Outbound calls push frames into the session and then flush its send buffer to the
 * socket, counting bytes until tcpSocketDidWrite acknowledges them. Inbound bytes go to the
 * session, and the h2Link* overrides route each event to the user that owns the stream. sharedLock
 * guards all mutable state, and tearDownForced is a one-way close that fails the pending connect
 * and every user.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLFastOpenCapable
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.net.SocketTimeoutException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/** An HTTP/2 connection for XHTTP that multiplexes streams for several users. */
open class KLXHTTPH2Link(
    socket: KLTCPBaseSocket?,
    private val sharedLock: Any,
    private val socketFactory: (() -> KLTCPBaseSocket?)? = null,
    private val callbackQueue: KLSerialQueue? = null,
) : KLTCPSocketDelegate, KLHTTP2LinkUser {
    companion object {
        /**
         * Read once at the start of each connect call, so a change affects only connects made
         * afterwards.
         */
        @Volatile
        internal var connectTimeoutMillis = 30_000L
        /**
         * One daemon thread serves the watchdogs of every link, so a pending timeout never keeps
         * the JVM alive.
         */
        private val watchdog = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
            Thread(runnable, "KL.XHTTP.connect-watchdog").apply { isDaemon = true }
        }).apply {
            // A cancelled watchdog is removed from the queue at once instead of staying there
            // until its delay expires.
            removeOnCancelPolicy = true
        }
        /**
         * Lowercase connection-level header names that specForRequest drops from the HTTP/2 header
         * list; a request may keep content-length.
         */
        private val FORBIDDEN_HEADERS = setOf("host", "connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade", "content-length")
    }

    /**
     * Uses the given socket if there is one, then the factory's result, then a new KLTCPSocket;
     * connect may later replace it with a TLS wrapper.
     */
    private var socket: KLTCPBaseSocket = socket ?: socketFactory?.invoke() ?: KLTCPSocket()

    /**
     * Stays null until tcpSocketDidConnect creates it, so operations issued before the connection
     * is up return early or report nothing.
     */
    private var session: KLHTTP2ClientSession? = null

    /**
     * Filled by openStreamWithRequest and cleared on stream close, closeStream, removeUser and
     * teardown; events for ids not in the map are dropped.
     */
    private val streamUsers = HashMap<Int, KLHTTP2LinkUser>()  // keyed by stream ID
    private val users = LinkedHashSet<KLHTTP2LinkUser>()
    /**
     * Cleared before it is invoked, so it fires once: with success in tcpSocketDidConnect or with
     * failure in tearDownForced.
     */
    private var connectCompletion: ((Boolean, Exception?) -> Unit)? = null
    private var connectWatchdog: ScheduledFuture<*>? = null
    internal var isClosed = false
        private set
    private var isConnected = false
    /**
     * Counts every successful openStreamWithRequest and is never reset.
     */
    var issuedRequestCount = 0
        private set
    /**
     * Read without the lock; markRetired, a session GOAWAY and teardown set it, and nothing clears
     * it.
     */
    @Volatile
    var retired = false
        private set

    var unreusableAt: Long = 0
    var userCount = 0
        private set

    val addressSocket: KLTCPBaseSocket
        get() = socket

    /**
     * Sizes of each socket.write in FIFO order, matched one per tcpSocketDidWrite; for example,
     * writes of 100 and 40 give unconfirmedBytes 140, and the first acknowledgement leaves 40.
     */
    private val unconfirmedWrites = ArrayDeque<Int>()
    private var unconfirmedBytes = 0
    /**
     * Together with initialStreamWindow, copied into the session only when it is created in
     * tcpSocketDidConnect, so both must be set before the connection comes up.
     */
    var connectionWindow: Long? = null
    var initialStreamWindow: Int? = null
    /**
     * Set by connect; used as the :authority fallback and passed to the ALPN check.
     */
    private var peerNameForSpec = ""

    fun isStreamQueued(streamId: Int): Boolean = synchronized(sharedLock) {
        session?.isStreamQueued(streamId) ?: false
    }

    fun markRetired() { retired = true }

    /** Unacknowledged socket bytes plus the session's outbound backlog for [streamIDs]. */
    fun bufferedBytes(streamIDs: Collection<Int>): Int = synchronized(sharedLock) {
        val session = session ?: return unconfirmedBytes
        unconfirmedBytes + streamIDs.sumOf { session.outboundBufferedBytes(it) }
    }

    /**
     * Without a queue the block runs inline, on the current thread and usually with sharedLock
     * held; with a queue it runs later on that queue.
     */
    private fun deliver(block: () -> Unit) {
        val callbackQueue = callbackQueue
        if (callbackQueue == null) {
            block()
            return
        }
        callbackQueue.dispatch(block)
    }

    /**
     * Callers hold sharedLock. Each drained chunk is recorded before the write so its
     * acknowledgement can be matched, and the loop repeats until the session has nothing left to
     * send.
     */
    private fun flush() {
        val session = session
        var bytes = session?.drainSendBuffer()
        while (bytes != null && bytes.isNotEmpty()) {
            unconfirmedWrites.addLast(bytes.size)
            unconfirmedBytes += bytes.size
            socket.write(bytes)
            bytes = this.session?.drainSendBuffer()
        }
    }

    private fun notifyDrain() {
        // Iterates over a copy so a user added or removed during delivery does not disturb the
        // loop.
        val currentUsers = users.toList()  // snapshot to avoid mutation during iteration
        for (user in currentUsers) deliver { user.h2LinkDidDrain() }
    }

    /**
     * Idempotent through isClosed. The flag is set first, so a tcpSocketDidClose raised by
     * socket.close below returns early. The pending connect fails before the users are told.
     */
    private fun tearDownForced(forced: Boolean, error: Exception?) {
        if (isClosed) return
        isClosed = true
        retired = true
        connectWatchdog?.cancel(false)
        connectWatchdog = null
        session?.forceClose()
        socket.close()
        val connectCompletion = connectCompletion
        this.connectCompletion = null
        connectCompletion?.let { deliver { it(false, error) } }
        val activeUsers = users.toList()
        users.clear()
        streamUsers.clear()
        userCount = 0
        for (user in activeUsers) {
            deliver { user.h2LinkDidFail(error) }
        }
        callbackQueue?.shutdown()
    }

    /**
     * A user already present is not added twice, because users is a set.
     */
    fun addUser(user: KLHTTP2LinkUser) = synchronized(sharedLock) {
        users.add(user)
        userCount = users.size
    }

    fun close() = synchronized(sharedLock) { tearDownForced(forced = false, error = null) }

    /**
     * The owner mapping is removed only when the session confirms the close; the flush runs in
     * either case to send any frames the close produced.
     */
    fun closeStream(streamId: Int) = synchronized(sharedLock) {
        if (isClosed || !isConnected) return@synchronized
        val session = session
        if (session?.closeStream(streamId) == true) {
            streamUsers.remove(streamId)
        }
        flush()
    }

    /**
     * Connects to [host]:[port]. [peerNameOverride] replaces [host] as the TLS peer name when non-empty.
     * With [useReality] the socket is wrapped in a REALITY TLS socket; otherwise [offeredALPN] selects uTLS
     * wrapping, and when no wrapper is available the socket negotiates TLS with `h2` itself.
     * A watchdog tears the link down if it is not connected within [connectTimeoutMillis].
     */
    open fun connect(
        host: String, port: Int, offeredALPN: Boolean, peerNameOverride: String?,
        allowInsecure: Boolean, fingerprint: String?, useReality: Boolean,
        realityPublicKey: String?, realityShortId: String?, serverName: String?,
        realitySpiderX: String?, useFastOpen: Boolean,
        completion: (Boolean, Exception?) -> Unit,
    ) {
        // An empty override falls back to host, just as a null one does.
        val peerName = peerNameOverride?.takeIf { it.isNotEmpty() } ?: host
        synchronized(sharedLock) {
            // A closed link cannot reconnect; the completion reports failure with no error.
            if (isClosed) {
                deliver { completion(false, null) }
                return@synchronized
            }
            peerNameForSpec = peerName
            connectCompletion = completion
            val timeoutMillis = connectTimeoutMillis
            // Runs on the watchdog thread and takes sharedLock. It does nothing if the link
            // connected or closed in the meantime; otherwise, by default after 30000 ms, it logs
            // and tears down with a SocketTimeoutException.
            connectWatchdog = watchdog.schedule(Runnable {
                synchronized(sharedLock) {
                    if (isConnected || isClosed) return@Runnable
                    val level = KLLogLevel.Warning
                    // Logs only when Warning passes the file log level and logging is not switched
                    // off entirely.
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "XHTTP connection to $host:$port did not come up within $timeoutMillis ms"
                        }, level)
                    }
                    tearDownForced(forced = true, error = SocketTimeoutException("XHTTP connection did not come up within $timeoutMillis ms"))
                }
            }, timeoutMillis, TimeUnit.MILLISECONDS)
            // True means the base socket performs TLS itself; every wrapper branch, and the plain
            // branch, clears it.
            var usingTLS = true
            if (useFastOpen) {
                (socket as? KLFastOpenCapable)?.fastOpen = true
            }
            if (useReality) {
                // The REALITY SNI is serverName if it is non-empty, else peerName; the fingerprint
                // defaults to chrome when it is missing or empty.
                val sni = serverName?.takeIf { it.isNotEmpty() } ?: peerName
                val reality = KLREALITYTLSSocket(
                    socket,
                    sni,
                    realityShortId.orEmpty(),
                    realityPublicKey.orEmpty(),
                    fingerprint?.takeIf { it.isNotEmpty() } ?: "chrome",
                    realitySpiderX.orEmpty(),
                )
                // The wrapper becomes this.socket, so the identity checks in the socket callbacks
                // then accept only the wrapper's events.
                reality.delegate = this
                socket = reality
                usingTLS = false
            } else if (offeredALPN) {
                val wrapped = KLuTLSSocket.socketWrapping(
                    socket,
                    peerName,
                    allowInsecure,
                    fingerprint,
                    KLHTTP2LayerALPN.offered,
                )
                // Without a wrapper, usingTLS stays true and the base socket handles TLS.
                if (wrapped == null) {
                    // No wrapper: the socket itself negotiates TLS with h2.
                    socket.delegate = this
                } else {
                    wrapped.delegate = this
                    socket = wrapped
                    usingTLS = false
                }
            } else {
                // Neither REALITY nor ALPN was requested, so the socket connects without TLS and
                // without an ALPN list.
                socket.delegate = this
                usingTLS = false
            }
            // h2 is offered as ALPN only when the base socket does the TLS itself.
            socket.connect(host, port, usingTLS, peerName, allowInsecure, if (usingTLS) listOf("h2") else emptyList())
        }
    }

    fun consumeBytes(bytes: Int, streamId: Int) {
        // Zero or negative counts are ignored and take no lock.
        if (bytes <= 0) return
        synchronized(sharedLock) {
            if (isClosed || !isConnected) return@synchronized
            session?.consumeBytes(streamId, bytes)
            flush()
        }
    }

    fun finishStream(streamId: Int) {
        synchronized(sharedLock) {
            if (isClosed || !isConnected) return@synchronized
            session?.finishStream(streamId)
            flush()
        }
    }

    fun forceClose() = synchronized(sharedLock) { tearDownForced(forced = true, error = null) }

    fun isClosed() = isClosed

    fun isConnected() = isConnected

    /**
     * Opens a new HTTP/2 stream for [request] owned by [user]; [exclusive] and [weight] are passed to the
     * session as stream priority. Returns the stream id, or -1 when the link is not usable.
     */
    fun openStreamWithRequest(
        request: KLXHTTPRequest,
        dataMode: Boolean,
        user: KLHTTP2LinkUser,
        exclusive: Boolean = false,
        weight: Int = 0,
    ): Int = synchronized(sharedLock) {
        // -1 signals a link that is closed, not yet connected or has no session, and also a
        // refusal by the session.
        if (isClosed || !isConnected) return@synchronized -1
        val session = session
        if (session == null) return@synchronized -1
        val streamId = session.openStream(specForRequest(request, dataMode), dataMode, this, exclusive, weight)
        if (streamId < 0) return@synchronized -1
        // The owner is registered before the flush sends the request, so any event later raised
        // for this stream id can be routed to it.
        streamUsers[streamId] = user
        issuedRequestCount++
        flush()
        streamId
    }

    /** Receive windows reported by the session for [streamId], or null without a session. */
    fun receiveWindows(streamId: Int): Pair<Long, Long?>? = synchronized(sharedLock) {
        session?.receiveWindows(streamId)
    }

    /**
     * The user's streams stay open in the session, but their later events find no owner and are
     * dropped.
     */
    fun removeUser(user: KLHTTP2LinkUser) = synchronized(sharedLock) {
        users.remove(user)
        userCount = users.size
        streamUsers.entries.removeAll { it.value === user }
    }

    fun setReceiveWindow(bytes: Int, streamId: Int) {
        synchronized(sharedLock) {
            if (isClosed || !isConnected) return@synchronized
            session?.setReceiveWindow(streamId, bytes)
            flush()
        }
    }

    /**
     * For example, headers Host=a.example, Content-Length=5 and X-Pad=ab without
     * keepsContentLengthOnHTTP2 give :method, :scheme https, :path, :authority a.example and then
     * x-pad=ab; the pseudo-headers always come first.
     */
    internal fun specForRequest(request: KLXHTTPRequest, hasBody: Boolean): List<Pair<String, String>> {
        val regular = request.headers.entries
            .sortedBy { it.key.lowercase() }
            .mapNotNull { (name, value) ->
                val lower = name.lowercase()
                // A forbidden name is dropped unless it is content-length and the request keeps
                // content-length on HTTP/2.
                if (lower in FORBIDDEN_HEADERS && (!request.keepsContentLengthOnHTTP2 || lower != "content-length")) {
                    null
                } else {
                    lower to value
                }
            }
        // The value stored under the key Host becomes :authority even though host is dropped from
        // the regular headers; when it is missing or empty, the connect peer name is used.
        val authority = request.headers["Host"]?.takeIf { it.isNotEmpty() } ?: peerNameForSpec
        return listOf(
            ":method" to request.method,
            ":scheme" to "https",
            ":path" to request.requestTarget,
            ":authority" to authority,
        ) + regular
    }

    /** Queues [data] on [streamId]; false when the link is not usable or the session refuses the data. */
    fun writeData(data: ByteArray, streamId: Int): Boolean = synchronized(sharedLock) {
        if (isClosed || !isConnected) return@synchronized false
        val session = session
        // No flush happens when the session rejects the data.
        if (session == null || !session.writeDataToStream(streamId, data)) return@synchronized false
        flush()
        true
    }

    /**
     * A session-level failure closes the whole link and fails every user.
     */
    override fun h2LinkDidFail(error: Exception?) = synchronized(sharedLock) {
        if (!isClosed) tearDownForced(forced = true, error = error)
    }

    override fun h2LinkStreamDidClose(streamId: Int, error: Exception?) = synchronized(sharedLock) {
        // The mapping is removed, so later events for this stream id are dropped.
        val streamUser = streamUsers.remove(streamId)
        if (streamUser != null) {
            deliver { streamUser.h2LinkStreamDidClose(streamId, error) }
        }
    }

    override fun h2LinkStreamDidOpen(streamId: Int) = synchronized(sharedLock) {
        val streamUser = streamUsers[streamId]
        if (streamUser != null) {
            deliver { streamUser.h2LinkStreamDidOpen(streamId) }
        }
    }

    /** Routed by stream id to the owning user. */
    override fun h2LinkStreamDidReceiveBody(streamId: Int, data: ByteArray) = synchronized(sharedLock) {
        val streamUser = streamUsers[streamId]
        if (streamUser != null) {
            deliver { streamUser.h2LinkStreamDidReceiveBody(streamId, data) }
        }
    }
    override fun h2LinkStreamDidReceiveHeaders(streamId: Int, status: Int, headers: Map<String, String>) = synchronized(sharedLock) {
        // Negative statuses are ignored, as are streams without an owner.
        if (status < 0) return@synchronized
        val streamUser = streamUsers[streamId] ?: return@synchronized
        // The user receives its own copy, taken while the lock is held, rather than the session's
        // map.
        val headersCopy = HashMap(headers)
        deliver { streamUser.h2LinkStreamDidReceiveHeaders(streamId, status, headersCopy) }
    }

    /** Remote status fans out only to the stream owner; negative statuses are ignored. */
    override fun h2LinkStreamDidReceiveStatus(streamId: Int, status: Int) = synchronized(sharedLock) {
        if (status < 0) return@synchronized
        val streamUser = streamUsers[streamId] ?: return@synchronized
        deliver { streamUser.h2LinkStreamDidReceiveStatus(streamId, status) }
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) = synchronized(sharedLock) {
        // Ignores close events from a socket this link no longer uses, such as a base socket that
        // has been replaced by its wrapper.
        if (socket !== this.socket) return@synchronized
        tearDownForced(forced = true, error = error)
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        synchronized(sharedLock) {
            if (socket !== this.socket || isClosed || isConnected) return@synchronized
            // The session starts only after the check passes; a failed check tears the link down
            // with the returned error.
            val error = KLHTTP2LayerALPN.errorUnlessHTTP2Negotiated(socket, peerNameForSpec)
            if (error != null) {
                tearDownForced(forced = true, error = error)
                return@synchronized
            }
            // The windows are applied before the session starts, so they take effect from the
            // start of the connection.
            val newSession = KLHTTP2ClientSession("", false)
            connectionWindow?.let { newSession.connectionWindow = it }
            initialStreamWindow?.let { newSession.initialStreamWindow = it }
            session = newSession
            if (!newSession.startWithoutStream()) {
                tearDownForced(forced = true, error = RuntimeException("Failed to start HTTP/2 session"))
                return@synchronized
            }
            // The order is: mark connected, flush the session's opening bytes, start reading, stop
            // the watchdog, and only then report success.
            isConnected = true
            flush()
            this.socket.read(null)
            connectWatchdog?.cancel(false)
            connectWatchdog = null
            val completion = connectCompletion
            connectCompletion = null
            completion?.let { c -> deliver { c(true, null) } }
        }
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        // Copied before waiting for the lock, so the caller's buffer may change once this returns.
        val bytes = data.copyOf()
        synchronized(sharedLock) {
            if (socket !== this.socket || isClosed) return@synchronized
            session?.receiveBytes(bytes)
            flush()
            // After the peer starts going away, the link is marked retired while existing streams
            // carry on.
            if (session?.isGoingAway == true) retired = true
            // Handling the received bytes may already have torn the link down, so reading and
            // drain notifications continue only while it is open.
            if (!isClosed) {
                this.socket.read(null)
                notifyDrain()
            }
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytes: Int, tag: Int?) = synchronized(sharedLock) {
        if (socket !== this.socket || isClosed) return@synchronized
        // Each write callback acknowledges the oldest recorded write; a callback with nothing
        // recorded is ignored.
        val acknowledgedBytes = unconfirmedWrites.removeFirstOrNull() ?: return@synchronized
        unconfirmedBytes -= acknowledgedBytes
        notifyDrain()
    }
}
