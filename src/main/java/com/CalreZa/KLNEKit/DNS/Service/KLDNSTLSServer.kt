/*
 * Sends DNS queries over TCP or TLS, keeping at most one current connection per endpoint key and
 * putting a two-byte length prefix in front of each message. Replies are read in two steps: the
 * length prefix, then the body. Every map is read and changed only inside blocks on
 * senderFindQueue; reportedUp is the one collection the connect callback also writes directly.
 * Each request is first checked against per-endpoint and global budgets. It is then queued until
 * its connection is up, written with a tag, and released when the write callback for that tag
 * arrives. A periodic sweep in expiredCheckWithTime expires questions and drops stalled
 * connections, and networkChange discards all state at once.
 */
package com.CalreZa.KLNEKit.DNS.Service

import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale

/**
 * Resolves DNS messages through connection-oriented DNS-over-TLS upstreams.
 *
 * Concurrency model: the public API and all socket callbacks hand their work to one
 * serial queue, queued work and bookkeeping are bounded, and socket operations happen
 * only on sockets that this server owns.
 */
class KLDNSTLSServer(delegate: KLDNSServerDelegate): KLDNSServerInterface(delegate), KLTCPSocketDelegate {
    companion object {
        /**
         * These timeouts and the request timeout are added to KLTimerManager.time, so they are in
         * whatever unit that clock uses.
         */
        private const val CONNECT_TIMEOUT_SECONDS = 10.0f
        private const val RESPONSE_BODY_TIMEOUT_SECONDS = 10.0f
        // Expired unanswered questions on one connection before the upstream is torn down.
        private const val UNANSWERED_LIMIT = 2
        /**
         * Budgets count framed bytes, meaning the body plus its two-byte prefix. Per server the
         * cap is 4 * 256 * 1024 = 1,048,576 bytes; across all servers it is 4,194,304.
         */
        private const val MAX_PENDING_REQUESTS_PER_SERVER = 256
        private const val MAX_PENDING_BYTES_PER_SERVER = 4 * 256 * 1024
        private const val MAX_PENDING_BYTES_TOTAL = 16 * 256 * 1024
        /**
         * The upper bound is the largest length the two-byte prefix can carry. The lower bound
         * applies to outgoing bodies and also to incoming reply lengths.
         */
        private const val MAXIMUM_DNS_MESSAGE_BYTES = 65535
        private const val MINIMUM_DNS_MESSAGE_BYTES = 12
        // Cap on the response deadlines tracked per connection.
        private const val MAXIMUM_TRACKED_UNANSWERED = 64

        /**
         * Each request gets this deadline when it is reserved, not when it is written. Both the
         * sweep and the connect flush check it.
         */
        private const val DNS_REQUEST_TIMEOUT_SECONDS = 3.0f

        /**
         * Optional factory for the socket of a new upstream connection. When null,
         * a plain [KLTCPSocket] is created.
         */
        @Volatile
        var socketFactory: ((KLDNSTLSServer) -> KLTCPBaseSocket)? = null
    }

    /**
     * This is what gets handed back to the delegate with each reply and each upstream close.
     */
    data class Endpoint(val host: String, val port: Int, val peerName: String)

    /**
     * framedData already includes the length prefix. writeTag is set when the request is written.
     * The settled flag ensures the request's budget is released at most once.
     */
    data class PendingRequest(val framedData: ByteArray, val endpointKey: String, val deadline: Float, var writeTag: Int = 0, var settled: Boolean = false)

    /**
     * Maps each endpoint key to its current socket. A replaced socket may still appear in
     * socketKeys until its state is removed.
     */
    private val senders = mutableMapOf<String, KLTCPBaseSocket>()
    private val endpoints = mutableMapOf<String, Endpoint>()
    /**
     * Holds only sockets whose connect has been handled on the queue. Only these sockets receive
     * direct writes or have their reads processed.
     */
    private val connectedSockets = this.identitySet<KLTCPBaseSocket>()
    private val socketKeys = IdentityHashMap<KLTCPBaseSocket, String>()
    private val connectStarts = IdentityHashMap<KLTCPBaseSocket, Float>()
    /**
     * Written by the connect callback before it hands off to the queue, which is why it is
     * synchronized.
     */
    private val reportedUp: MutableSet<KLTCPBaseSocket> = Collections.synchronizedSet(this.identitySet<KLTCPBaseSocket>())
    /**
     * Each write adds its request's deadline here, up to a cap. The oldest entry is removed
     * whenever a reply length arrives.
     */
    private val unansweredDeadlines = IdentityHashMap<KLTCPBaseSocket, MutableList<Float>>()
    private val responseBodyDeadlines = IdentityHashMap<KLTCPBaseSocket, Float>()
    /**
     * Requests waiting for their endpoint's connection to come up, in arrival order.
     */
    private val pendingRequests = mutableMapOf<String, ArrayDeque<PendingRequest>>()
    /**
     * Requests that have been written but whose write has not been confirmed, keyed by write tag.
     */
    private val inFlightRequests = IdentityHashMap<KLTCPBaseSocket, MutableMap<Int, PendingRequest>>()
    /**
     * A request is counted here from reservation until it is settled. Settling happens on write
     * confirmation, on expiry, or when its socket or endpoint is removed.
     */
    private val pendingByteCounts = mutableMapOf<String, Int>()
    private val pendingRequestCounts = mutableMapOf<String, Int>()
    private var nextWriteTag: Int = 0
    private val senderFindQueue = KLSerialQueue("KL.DNS.TLSServer.SenderFind")
    @Volatile
    private var totalPendingBytes: Int = 0

    /**
     * Sends one DNS message to a DoT upstream server.
     *
     * @param data The DNS message bytes. TCP framing is added internally.
     * @param toHost The server host or literal IP address.
     * @param port The DNS-over-TLS port.
     * @param peerName The TLS certificate/SNI identity; a blank or missing value falls back to the host.
     */
    override fun sendData(data: ByteArray, toHost: String, port: Int, peerName: String?) {
        sendData(data, toHost, port, peerName, false)
    }

    /** Sends a DoT request, optionally skipping certificate verification. */
    fun sendData(data: ByteArray, toHost: String, port: Int, peerName: String?, insecure: Boolean) {
        sendData(data, toHost, port, peerName, enableTLS = true, insecure = insecure)
    }

    /**
     * With enableTLS set to false, the same framing and bookkeeping run over a plain TCP
     * connection.
     */
    fun sendData(data: ByteArray, toHost: String, port: Int, peerName: String?, enableTLS: Boolean, insecure: Boolean = false) {
        // Invalid input is dropped silently, and the delegate is not called back.
        if (data.size !in MINIMUM_DNS_MESSAGE_BYTES..MAXIMUM_DNS_MESSAGE_BYTES || toHost.isBlank() || port <= 0) {
            return
        }

        // The bytes are copied so that changes the caller makes after this returns cannot affect
        // the queued work.
        val body = data.copyOf()
        val resolvedPeerName = if (peerName.isNullOrBlank()) toHost else peerName
        this.senderFindQueue.dispatch {
            // Host and peer name are lowercased. For example, host "Resolver", port 853, peer
            // "resolver", TLS, secure gives the key "resolver\t853\tresolver\ttls", so names
            // differing only in case share one connection.
            val endpointKey = endpointKey(toHost = toHost, port = port, peerName = resolvedPeerName, enableTLS = enableTLS, insecure = insecure)
            // Big-endian length prefix. A 300-byte body is 0x012C, so framed[0] = 0x01 and
            // framed[1] = 0x2C.
            val framed = ByteArray(2 + body.size)
            framed[0] = (body.size ushr 8 and 0xff).toByte()
            framed[1] = (body.size and 0xff).toByte()
            body.copyInto(framed, 2)
            // If the budget is full the request is dropped here; the method logs a warning.
            val request = this.reserveRequestLocked(framed, endpointKey) ?: return@dispatch
            val existingSocket = this.senders[endpointKey]

            // A request is written immediately only after the connect callback has been processed
            // on the queue.
            if (existingSocket != null && existingSocket in this.connectedSockets && !existingSocket.isClosed) {
                this.writeRequestLocked(request, existingSocket)
                return@dispatch
            }

            this.pendingRequests.getOrPut(endpointKey) { ArrayDeque() }.addLast(request)
            // An open socket that is not yet connected means a connect is already in progress. The
            // queued request will be flushed when that connect completes.
            if (existingSocket != null && !existingSocket.isClosed) {
                return@dispatch
            }

            // When there is no socket or the old one is closed, the new socket replaces it in
            // senders. The old socket is then no longer current, so its later cleanup touches only
            // its own per-socket state.
            val socket = socketFactory?.invoke(this) ?: KLTCPSocket(this)
            this.senders[endpointKey] = socket
            this.endpoints[endpointKey] = Endpoint(host = toHost, port = port, peerName = resolvedPeerName)
            this.socketKeys[socket] = endpointKey
            // Starts the connect timer that the sweep compares against CONNECT_TIMEOUT_SECONDS.
            this.connectStarts[socket] = KLTimerManager.time
            // Checking the log level first means the message lambda is not evaluated when verbose
            // logging is off.
            if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "Create new upstream ${if (enableTLS) "DoT" else "TCP"} socket($endpointKey)" }, KLLogLevel.Verbose)
            }
            // Certificate checks are skipped if either the global setting or this request's
            // insecure flag asks for it.
            socket.connect(toHost, port, enableTLS, resolvedPeerName, KLDNSManager.encryptedDNSSkipCertVerification || insecure)
        }
    }

    /**
     * State is cleared first. The delegate is detached before close, so any close callback this
     * socket raises cannot reach the server. didCloseUpstream fires only if the socket was the
     * current sender for its key.
     */
    private fun dropSocketLocked(socket: KLTCPBaseSocket) {
        val endpoint = this.removeSocketLocked(socket, returnEndpoint = true)
        socket.delegate = null
        socket.close()
        if (endpoint != null) {
            delegate.didCloseUpstream(endpoint.host, endpoint.port, endpoint.peerName, this)
        }
    }

    private fun endpointKey(toHost: String, port: Int, peerName: String, enableTLS: Boolean, insecure: Boolean): String {
        val base = "${toHost.lowercase(Locale.ROOT)}\t$port\t${peerName.lowercase(Locale.ROOT)}"
        val protocol = if (enableTLS) "tls" else "tcp"
        return if (insecure) "$base\t$protocol\tinsecure" else "$base\t$protocol"
    }

    /**
     * Sockets are tracked by reference identity, not by equals.
     */
    private fun <T> identitySet(): MutableSet<T> = Collections.newSetFromMap(IdentityHashMap<T, Boolean>())

    /**
     * Per-socket entries are always removed and their in-flight requests settled. Endpoint-level
     * state (sender, queued requests, endpoint) is removed only when this socket is still the
     * current sender. If returnEndpoint is false, the endpoint is still removed but null is
     * returned.
     */
    private fun removeSocketLocked(socket: KLTCPBaseSocket, returnEndpoint: Boolean): KLDNSTLSServer.Endpoint? {
        val key = this.socketKeys.remove(socket) ?: return null
        this.connectedSockets.remove(socket)
        this.connectStarts.remove(socket)
        this.unansweredDeadlines.remove(socket)
        this.responseBodyDeadlines.remove(socket)
        this.inFlightRequests.remove(socket)?.values?.forEach { this.settleRequestLocked(it) }
        if (this.senders[key] !== socket) {
            return null
        }

        this.senders.remove(key)
        this.pendingRequests.remove(key)?.forEach { this.settleRequestLocked(it) }
        val endpoint = this.endpoints.remove(key)
        return if (returnEndpoint) endpoint else null
    }

    /**
     * coerceAtMost keeps each subtraction from going negative. For example, with 1,048,000 bytes
     * already pending for a server, a 600-byte frame fails because only 576 bytes remain. The
     * count limit of 256 is checked first.
     */
    private fun reserveRequestLocked(framedData: ByteArray, endpointKey: String): PendingRequest? {
        val pendingBytes = this.pendingByteCounts[endpointKey] ?: 0
        val pendingRequests = this.pendingRequestCounts[endpointKey] ?: 0

        if (
            pendingRequests >= MAX_PENDING_REQUESTS_PER_SERVER ||
            framedData.size > MAX_PENDING_BYTES_PER_SERVER - pendingBytes.coerceAtMost(MAX_PENDING_BYTES_PER_SERVER) ||
            framedData.size > MAX_PENDING_BYTES_TOTAL - totalPendingBytes.coerceAtMost(MAX_PENDING_BYTES_TOTAL)
        ) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "Dropping DoT request for $endpointKey because its pending budget is full" }, KLLogLevel.Warning)
            }
            return null
        }

        this.pendingByteCounts[endpointKey] = pendingBytes + framedData.size
        this.pendingRequestCounts[endpointKey] = pendingRequests + 1
        totalPendingBytes += framedData.size
        return PendingRequest(framedData, endpointKey, KLTimerManager.time + DNS_REQUEST_TIMEOUT_SECONDS)
    }

    /**
     * Because of the flag, reaching the same request through more than one cleanup path is
     * harmless. Counts are clamped at zero. When an endpoint's last request settles, both of its
     * map entries are removed.
     */
    private fun settleRequestLocked(request: PendingRequest) {
        if (request.settled) {
            return
        }

        request.settled = true
        val key = request.endpointKey
        val remainingRequests = ((this.pendingRequestCounts[key] ?: 0) - 1).coerceAtLeast(0)
        val remainingBytes = ((this.pendingByteCounts[key] ?: 0) - request.framedData.size).coerceAtLeast(0)
        totalPendingBytes = (totalPendingBytes - request.framedData.size).coerceAtLeast(0)
        if (remainingRequests == 0) {
            this.pendingRequestCounts.remove(key)
            this.pendingByteCounts.remove(key)
        } else {
            this.pendingRequestCounts[key] = remainingRequests
            this.pendingByteCounts[key] = remainingBytes
        }
    }

    /**
     * Tags come from one counter shared by all sockets, but uniqueness is checked only within this
     * socket. After Int.MAX_VALUE the counter wraps to 1, and tags still in use on this socket are
     * skipped.
     */
    private fun writeRequestLocked(request: PendingRequest, socket: KLTCPBaseSocket) {
        val requests = inFlightRequests.getOrPut(socket) { mutableMapOf() }

        var tag: Int
        do {
            nextWriteTag = if (nextWriteTag == Int.MAX_VALUE) 1 else nextWriteTag + 1
            if (nextWriteTag <= 0) nextWriteTag = 1
            tag = nextWriteTag
        } while (requests.containsKey(tag))

        request.writeTag = tag
        requests[tag] = request
        val deadlines = unansweredDeadlines.getOrPut(socket) { mutableListOf() }
        // After 64 tracked deadlines, further writes add none. The unanswered count can therefore
        // miss them until a reply clears the list.
        if (deadlines.size < MAXIMUM_TRACKED_UNANSWERED) {
            deadlines += request.deadline
        }

        // The request stays in inFlightRequests until tcpSocketDidWrite reports this tag. Its
        // budget is therefore released when the write completes, not when the answer arrives.
        socket.write(data = request.framedData, tag = tag)
    }

    internal fun connectionCountForTesting(): Int {
        // Runs on the queue, so the count matches the work dispatched before it.
        return this.senderFindQueue.sync { this.senders.size }
    }

    /**
     * The checks run in a fixed order: expire queued requests, then connect timeouts, then body
     * timeouts, then unanswered questions, then in-flight write deadlines. Each loop iterates over
     * a copy because dropping a socket changes the maps.
     */
    override fun expiredCheckWithTime(now: Float) {
        this.senderFindQueue.dispatch {
            if (this.senders.isEmpty() && this.pendingRequests.isEmpty()) {
                return@dispatch
            }

            for (key in this.pendingRequests.keys.toList()) {
                val queue = this.pendingRequests[key] ?: continue
                // Expired requests are removed from their queue and settled without ever being
                // sent.
                queue.toList().filter { it.deadline <= now }.forEach { request ->
                    queue.remove(request)
                    this.settleRequestLocked(request)
                }
                if (queue.isEmpty()) {
                    this.pendingRequests.remove(key)
                }
            }

            for ((key, socket) in this.senders.entries.toList()) {
                // Only sockets still waiting to connect have a connectStarts entry.
                val connectStart = this.connectStarts[socket] ?: continue
                if (connectStart + CONNECT_TIMEOUT_SECONDS > now) {
                    continue
                }

                // The connect was reported but is not yet processed on the queue. The socket is
                // kept and its timer stopped.
                if (socket in this.reportedUp) {
                    this.connectStarts.remove(socket)
                    continue
                }

                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "Giving up on the connection to DoT server $key: not up after 10s" }, KLLogLevel.Warning)
                }
                this.dropSocketLocked(socket)
            }

            for ((key, socket) in this.senders.entries.toList()) {
                // This deadline exists only between receiving a reply length and receiving its
                // body.
                val bodyDeadline = this.responseBodyDeadlines[socket] ?: continue
                if (bodyDeadline <= now) {
                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "Disconnecting DoT server $key: a response body did not arrive within 10s" }, KLLogLevel.Warning)
                    }
                    this.dropSocketLocked(socket)
                }
            }

            // A connection whose questions keep passing their deadline without a reply is
            // torn down on purpose; the next `sendData` call reconnects through the normal
            // new-connection path.
            for ((key, socket) in this.senders.entries.toList()) {
                // For example, if requests reserved at 100 and 100.5 (deadlines 103 and 103.5)
                // have had no reply length by now = 104, the count is 2 and the socket is dropped.
                val unanswered = this.unansweredDeadlines[socket]?.count { it <= now } ?: 0
                if (unanswered >= UNANSWERED_LIMIT) {
                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "Disconnecting DoT server $key: $unanswered questions in a row went unanswered" }, KLLogLevel.Warning)
                    }
                    this.dropSocketLocked(socket)
                }
            }

            // A socket is dropped if any of its written but unconfirmed requests is past its
            // deadline. Sockets dropped in earlier loops have already left this map.
            for (socket in this.inFlightRequests.keys.toList()) {
                if (this.inFlightRequests[socket]?.values?.any { it.deadline <= now } == true) {
                    this.dropSocketLocked(socket)
                }
            }
        }
    }

    /**
     * Delegates are detached before any map is cleared, so closing the sockets produces no
     * callbacks. No didCloseUpstream is sent, and the budgets are reset directly instead of
     * settling each request.
     */
    override fun networkChange() {
        this.senderFindQueue.dispatch {
            val sockets = this.senders.values.toList()
            for (socket in sockets) {
                socket.delegate = null
            }
            this.senders.clear()
            this.endpoints.clear()
            this.connectedSockets.clear()
            this.socketKeys.clear()
            this.connectStarts.clear()
            this.reportedUp.clear()
            this.unansweredDeadlines.clear()
            this.responseBodyDeadlines.clear()
            this.pendingRequests.clear()
            this.inFlightRequests.clear()
            this.pendingByteCounts.clear()
            this.pendingRequestCounts.clear()
            totalPendingBytes = 0
            for (socket in sockets) {
                if (!socket.isClosed) {
                    socket.close()
                }
            }
        }
    }

    internal fun pendingBudgetForTesting(): Pair<Int, Int> {
        // Returns the total reserved request count and the total reserved bytes.
        return this.senderFindQueue.sync { this.pendingRequestCounts.values.sum() to totalPendingBytes }
    }

    /**
     * Prefix chunks and body chunks are told apart only by size. A two-byte chunk is a length
     * prefix; anything else is a body. Bodies shorter than the minimum are rejected when the
     * prefix arrives, so a two-byte body cannot be confused with a prefix.
     */
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        val receivedBody = data.copyOf()
        this.senderFindQueue.dispatch {
            val endpointKey = this.socketKeys[socket] ?: return@dispatch
            // Reads from a replaced socket, or from one whose connect has not been processed, are
            // ignored.
            if (this.senders[endpointKey] !== socket || socket !in this.connectedSockets) {
                return@dispatch
            }

            val endpoint = this.endpoints[endpointKey] ?: return@dispatch
            if (receivedBody.size == 2) {
                // Each arriving reply retires the oldest tracked deadline. Answers are matched to
                // questions by count, not by DNS ID.
                this.unansweredDeadlines[socket]?.takeIf { it.isNotEmpty() }?.removeAt(0)
                this.responseBodyDeadlines[socket] = KLTimerManager.time + RESPONSE_BODY_TIMEOUT_SECONDS
                // For example, bytes 0x01 and 0x2C give a body length of 300.
                val expectedBodyLength = ((receivedBody[0].toInt() and 0xff) shl 8) or (receivedBody[1].toInt() and 0xff)
                if (expectedBodyLength < MINIMUM_DNS_MESSAGE_BYTES) {
                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "DoT server $endpointKey returned invalid DNS frame length $expectedBodyLength" }, KLLogLevel.Warning)
                    }
                    val closedEndpoint = this.removeSocketLocked(socket, returnEndpoint = true)
                    socket.delegate = null
                    socket.close()
                    if (closedEndpoint != null) {
                        delegate.didCloseUpstream(closedEndpoint.host, closedEndpoint.port, closedEndpoint.peerName, this)
                    }
                } else {
                    // Asks the socket for exactly the announced body length.
                    socket.read(expectedBodyLength.toLong())
                }
            } else {
                if (receivedBody.size >= MINIMUM_DNS_MESSAGE_BYTES) {
                    // A complete body clears every remaining unanswered deadline, so one answer
                    // resets the unanswered count. The delegate receives the body without its
                    // prefix.
                    this.unansweredDeadlines.remove(socket)
                    this.responseBodyDeadlines.remove(socket)
                    this.delegate.didReceiveData(receivedBody, endpoint.host, endpoint.port, endpoint.peerName, this)
                    // Starts waiting for the next reply's length prefix.
                    socket.read(2)
                } else {
                    // A body below the minimum size ends this connection, and the endpoint is
                    // reported closed.
                    val closedEndpoint = this.removeSocketLocked(socket, returnEndpoint = true)
                    socket.delegate = null
                    socket.close()
                    if (closedEndpoint != null) {
                        delegate.didCloseUpstream(closedEndpoint.host, closedEndpoint.port, closedEndpoint.peerName, this)
                    }
                }
            }
        }
    }

    /**
     * Writes without a tag are ignored. A confirmed write settles its request and frees its
     * budget.
     */
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
        tag ?: return
        this.senderFindQueue.dispatch {
            val socketRequests = inFlightRequests[socket] ?: return@dispatch
            val request = socketRequests.remove(tag) ?: return@dispatch
            if (socketRequests.isEmpty()) inFlightRequests.remove(socket)
            this.settleRequestLocked(request)
        }
    }

    /**
     * Removes the socket's state. Only a socket that was still the current sender produces a
     * didCloseUpstream call.
     */
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        this.senderFindQueue.dispatch {
            val endpointKey = this.socketKeys[socket] ?: return@dispatch
            val closedEndpoint = this.removeSocketLocked(socket, returnEndpoint = true)
            if (this.senders[endpointKey] !== socket && closedEndpoint == null) {
                return@dispatch
            }

            if (closedEndpoint != null) {
                delegate.didCloseUpstream(closedEndpoint.host, closedEndpoint.port, closedEndpoint.peerName, this)
            }
        }
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        this.reportedUp.add(socket)
        this.senderFindQueue.dispatch {
            // Caller thread → serial queue handoff. `reportedUp` records the connect on the
            // caller thread so the timeout sweep does not drop a socket whose connect is
            // still waiting in the queue; this block completes the connection setup
            // (registers the socket, flushes pending requests, starts reading).
            //
            // We `remove` the entry rather than just reading it so the set doesn't grow
            // without bound across reconnects.
            this.reportedUp.remove(socket)

            // A socket replaced before its connect was processed is ignored here. Its entry leaves
            // reportedUp all the same.
            val endpointKey = this.socketKeys[socket] ?: return@dispatch
            if (this.senders[endpointKey] !== socket) {
                return@dispatch
            }

            this.connectedSockets += socket
            this.connectStarts.remove(socket)
            val now = KLTimerManager.time
            // Queued requests are flushed in arrival order. Those already past their deadline are
            // settled instead of written.
            val pending = this.pendingRequests.remove(endpointKey)?.toList().orEmpty()
            for (request in pending) {
                if (request.deadline > now) {
                    this.writeRequestLocked(request, socket)
                } else {
                    settleRequestLocked(request)
                }
            }
            // Starts reading the length prefix of the first reply.
            socket.read(2)
        }
    }
}
