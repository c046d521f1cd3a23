/*
 * Sends DNS queries over QUIC, one bidirectional stream per query, each framed with a two-byte
 * length prefix, and hands decoded responses back to the delegate. Requests are grouped by a
 * server key built from network generation, host, port, peer name, verification mode and route
 * key. Each key has at most one socket in senders, a queue of requests not yet on a stream, and
 * request and byte budget counters. Every map and counter is changed only inside blocks run on
 * senderFindQueue, so socket callbacks hop onto that queue before touching state. Flow: sendData
 * queues, connecting flushes the queue onto streams, reads decode and restore the ID, closes retry
 * or finish, and timer checks and network changes drop stale work.
 */
package com.CalreZa.KLNEKit.DNS.Service

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketProvider
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// DNS over QUIC (DoQ) client.

class KLDNSQUICServer(delegate: KLDNSServerDelegate) : KLDNSServerInterface(delegate), KLQUICSocketDelegate {

    /**
     * The requestId field holds the caller's DNS ID, which is restored into the response. The
     * deadline is an absolute KLTimerManager.time in seconds and is pushed forward on each retry.
     * The completed flag makes finishRequestLocked release budget only once, even when a request
     * is reached by several removal paths.
     */
    data class PendingRequest(
        val framedData: ByteArray,
        val host: String,
        val port: Int,
        val peerName: String,
        val serverKey: String,
        val skipCertVerify: Boolean,
        val routeKey: String?,
        val upstream: KLAdapterFactory?,
        val requestId: Int,
        var deadline: Float,
        var retryCount: Int = 0,
        var completed: Boolean = false
    )

    /**
     * Holds one socket per server key, including sockets whose handshake is still running;
     * callbacks from any socket not stored here under its key are treated as stale.
     */
    private val senders: MutableMap<String, KLQUICSocket> = mutableMapOf()
    private val senderFindQueue = KLSerialQueue("KL.DNS.QUICServer.SenderFind")
    /**
     * Requests waiting for a stream, in FIFO order; retried requests go back to the front.
     */
    private val pendingRequests: MutableMap<String, ArrayDeque<PendingRequest>> = mutableMapOf()
    /**
     * These two budgets cover both queued and in-flight requests until finishRequestLocked runs
     * for them.
     */
    private val outstandingRequestCounts: MutableMap<String, Int> = mutableMapOf()
    private val outstandingByteCounts: MutableMap<String, Int> = mutableMapOf()
    /**
     * Counts connects since the last success or response; it sets the reconnect backoff.
     */
    private val connectAttempts: MutableMap<String, Int> = mutableMapOf()
    private val connectStarts: MutableMap<String, Float> = mutableMapOf()
    /**
     * While a key is here, ensureConnectionLocked opens no socket for it, so the scheduled
     * reconnect is the only one.
     */
    private val scheduledReconnectKeys = mutableSetOf<String>()
    /**
     * These maps are identity-keyed, so a callback's socket instance finds its own key, streams
     * and decoders even after a newer socket took over the key.
     */
    private val socketKeys: IdentityHashMap<KLQUICSocket, String> = IdentityHashMap()
    private val inFlightBySocket: IdentityHashMap<KLQUICSocket, MutableMap<Long, PendingRequest>> = IdentityHashMap()
    private val decodersBySocket: IdentityHashMap<KLQUICSocket, MutableMap<Long, KLDNSDoQMessageDecoder>> = IdentityHashMap()
    /**
     * Prefixes every server key, so bumping it makes all earlier keys and scheduled reconnects
     * unmatchable. It starts at 1 and never becomes 0.
     */
    private var networkGeneration: Long = 1L

    /**
     * Used only for delays; each scheduled task does its work back on senderFindQueue.
     */
    private val reconnectScheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "KL.DNS.QUICServer.Reconnect").apply { isDaemon = true }
    }

    @Volatile
    private var totalOutstandingBytes: Int = 0
    /**
     * Bytes buffered by all stream decoders combined, capped at MAX_DECODER_RETAINED_BYTES_TOTAL
     * in quicSocketDidRead.
     */
    private var totalDecoderRetainedBytes: Int = 0

    /**
     * Plain entry point: certificates verified, no proxy and no route key.
     */
    override fun sendData(data: ByteArray, toHost: String, port: Int, peerName: String?) {
        sendData(data, toHost, port, peerName, skipCertVerify = false, upstream = null, routeKey = null)
    }

    fun sendData(
        data: ByteArray,
        toHost: String,
        port: Int,
        peerName: String?,
        skipCertVerify: Boolean,
        upstream: KLAdapterFactory? = null,
        routeKey: String? = null
    ) {
        // A query must hold at least the 12-byte DNS header and fit the uint16 length prefix, so
        // encodeDoQMessage's require cannot throw here.
        if (data.size !in MINIMUM_DNS_MESSAGE_BYTES..UShort.MAX_VALUE.toInt()) return
        // Proxy and route key must come together. For example, an upstream with routeKey "" is
        // rejected, as is a route key without an upstream.
        if (toHost.isBlank() || port <= 0 || ((upstream == null) != routeKey.isNullOrEmpty())) return
        // The caller's buffer is copied before the deferred block reads it.
        val originalData = data.copyOf()
        // The copy sent on the wire has its ID zeroed; the original ID is kept in requestId and
        // written back into the response.
        val canonicalData = originalData.copyOf().apply {
            this[0] = 0
            this[1] = 0
        }
        // A blank peer name falls back to the host, both for SNI and for the key.
        val effectivePeerName = peerName?.takeIf { !it.isBlank() } ?: toHost
        senderFindQueue.dispatch {
            // The key is built inside the queue because networkGeneration is only read and written
            // there.
            val key = serverKey(networkGeneration, toHost, port, effectivePeerName, skipCertVerify, routeKey)
            // The ID is read big-endian from the first two bytes. For example, bytes 0x12 and 0x34
            // give 0x1234, which is 4660.
            val request = PendingRequest(
                framedData = encodeDoQMessage(canonicalData),
                host = toHost,
                port = port,
                peerName = effectivePeerName,
                serverKey = key,
                skipCertVerify = skipCertVerify,
                routeKey = routeKey?.takeIf { it.isNotEmpty() },
                upstream = upstream,
                requestId = ((originalData[0].toInt() and 0xff) shl 8) or (originalData[1].toInt() and 0xff),
                deadline = KLTimerManager.time + DNS_REQUEST_TIMEOUT_SECONDS
            )
            // A request refused by the budget is dropped with no delegate callback.
            if (enqueueNewRequestLocked(request)) {
                ensureConnectionLocked(request)
                // Requests are flushed only once the handshake is done; otherwise
                // quicSocketDidConnect flushes them.
                val sender = senders[key]?.takeIf { it.isHandshakeCompleted }
                if (sender != null) flushQueuedRequestsLocked(key, sender)
            }
        }
    }

    /** Cancels the queued or in-flight request with the given DNS ID for this server, verified or not. */
    fun cancelRequestWithID(
        requestID: Int,
        host: String,
        port: Int,
        peerName: String? = null,
        routeKey: String? = null
    ) {
        // The route key is passed as given; serverKey treats an empty one as absent.
        senderFindQueue.dispatch {
            val peer = peerName?.takeIf { !it.isBlank() } ?: host
            // Both verification modes are tried because the caller does not say which one the
            // request used.
            listOf(false, true).map { skipVerification ->
                serverKey(networkGeneration, host, port, peer, skipVerification, routeKey)
            }.forEach { key ->
                pendingRequests[key]?.let { queue ->
                    val removed = queue.toList().filter { it.requestId == requestID }
                    // Finishing releases the request's share of the budgets.
                    removed.forEach {
                        queue.remove(it)
                        finishRequestLocked(it)
                    }
                }
                if (pendingRequests[key]?.isEmpty() == true) pendingRequests.remove(key)
                // Every socket is scanned, since requests for this key may sit on a socket that
                // has already been replaced.
                inFlightBySocket.toList().forEach { (socket, requests) ->
                    val streamIDs = requests.entries
                        .filter { it.value.serverKey == key && it.value.requestId == requestID }
                        .map { it.key }
                    streamIDs.forEach { streamID ->
                        val request = requests.remove(streamID) ?: return@forEach
                        removeDecoderLocked(socket, streamID)
                        finishRequestLocked(request)
                        // The request is removed before the stream is closed. That way
                        // quicSocketDidCloseStream finds nothing to retry.
                        socket.closeStream(streamID)
                    }
                    if (requests.isEmpty()) inFlightBySocket.remove(socket)
                }
            }
        }
    }

    override fun expiredCheckWithTime(currentTime: Float) {
        senderFindQueue.dispatch {
            // Returns early when there are no sockets and no outstanding bytes.
            if (senders.isEmpty() && totalOutstandingBytes == 0) return@dispatch
            pendingRequests.keys.toList().forEach { key ->
                val queue = pendingRequests[key] ?: return@forEach
                // A request whose deadline equals currentTime counts as expired.
                queue.toList().filter { it.deadline <= currentTime }.forEach {
                    queue.remove(it)
                    finishRequestLocked(it)
                }
                if (queue.isEmpty()) pendingRequests.remove(key)
            }
            inFlightBySocket.toList().forEach { (socket, requests) ->
                requests.entries.toList().filter { it.value.deadline <= currentTime }.forEach { (streamId, request) ->
                    requests.remove(streamId)
                    removeDecoderLocked(socket, streamId)
                    finishRequestLocked(request)
                    // The stream is closed after removal, so the close callback does not requeue
                    // the request.
                    socket.closeStream(streamId)
                }
                if (requests.isEmpty()) inFlightBySocket.remove(socket)
            }
            // Drop idle sockets whose handshake has not completed within the connect timeout.
            senders.toList().forEach { (key, socket) ->
                if (socket.isHandshakeCompleted) return@forEach
                // A socket that still has queued or in-flight requests is kept; those requests
                // expire one by one instead.
                if ((outstandingRequestCounts[key] ?: 0) != 0) return@forEach
                val start = connectStarts[key]
                // A socket with no start time is dropped at once. For example, with start 100 the
                // socket is kept until currentTime reaches 110.
                if (start != null && start + CONNECT_TIMEOUT_SECONDS > currentTime) return@forEach
                connectStarts.remove(key)
                // The delegate is cleared before disconnecting, so this socket's close callbacks
                // never reach this server.
                socket.delegate = null
                senders.remove(key)
                socketKeys.remove(socket)
                inFlightBySocket.remove(socket)
                removeAllDecodersLocked(socket)
                socket.disconnect()
            }
        }
    }

    override fun networkChange() {
        senderFindQueue.dispatch {
            // The new generation makes later keys differ from every old one, and scheduled
            // reconnects see the mismatch and stop.
            networkGeneration = nextGeneration(networkGeneration)
            val oldSockets = senders.values.toList()
            oldSockets.forEach { it.delegate = null }
            senders.clear()
            socketKeys.clear()
            scheduledReconnectKeys.clear()
            // All queued and in-flight requests are finished before the maps are cleared; the
            // completed flag keeps a later callback from counting them twice.
            pendingRequests.values.flatMap { it.toList() }.forEach { finishRequestLocked(it) }
            inFlightBySocket.values.flatMap { it.values }.forEach { finishRequestLocked(it) }
            pendingRequests.clear()
            inFlightBySocket.clear()
            decodersBySocket.clear()
            outstandingRequestCounts.clear()
            outstandingByteCounts.clear()
            connectAttempts.clear()
            connectStarts.clear()
            totalOutstandingBytes = 0
            totalDecoderRetainedBytes = 0
            // Old sockets are disconnected only after all state is reset and their delegates are
            // cleared.
            oldSockets.forEach { it.disconnect() }
        }
    }

    /**
     * Does nothing if the key already has a socket or a reconnect is scheduled for it. Otherwise
     * it creates, registers and starts one, taking host, port, SNI and proxy from the given
     * request.
     */
    private fun ensureConnectionLocked(request: PendingRequest) {
        val key = request.serverKey
        if (senders[key] != null || key in scheduledReconnectKeys) return
        val socket = KLQUICSocketProvider.create()
        socket.delegate = this
        request.upstream?.let(socket::setUnderlyingProxy)
        senders[key] = socket
        socketKeys[socket] = key
        connectStarts[key] = KLTimerManager.time
        connectAttempts[key] = (connectAttempts[key] ?: 0) + 1
        socket.connect(
            host = request.host,
            port = request.port,
            sni = request.peerName,
            certificateTrusted = KLDNSManager.encryptedDNSSkipCertVerification || request.skipCertVerify,
            alpn = listOf("doq")
        )
    }

    override fun quicSocketDidConnect(socket: KLQUICSocket) {
        senderFindQueue.dispatch {
            val key = socketKeys[socket] ?: return@dispatch
            // A socket that has been replaced or dropped is ignored.
            if (senders[key] !== socket) return@dispatch
            // A successful connect resets the backoff and clears any reconnect mark.
            connectAttempts[key] = 0
            connectStarts.remove(key)
            scheduledReconnectKeys.remove(key)
            flushQueuedRequestsLocked(key, socket)
        }
    }

    override fun quicSocketDidClose(socket: KLQUICSocket, error: Exception?) {
        senderFindQueue.dispatch {
            removeAllDecodersLocked(socket)
            // In-flight requests are retried even for a stale socket, because this step runs
            // before the key check.
            inFlightBySocket.remove(socket)?.values?.toList()?.forEach { retryOrFinishLocked(it) }
            val key = socketKeys.remove(socket) ?: return@dispatch
            if (senders[key] !== socket) return@dispatch
            senders.remove(key)
            connectStarts.remove(key)
            // A reconnect is scheduled only while queued requests remain; otherwise the next
            // sendData opens a socket.
            pendingRequests[key]?.takeUnless { it.isEmpty() }?.let {
                val logLevel = KLLogLevel.Warning
                if (logLevel.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "DoQ socket " + KLLogManager.boundedString(key, 160) + " closed with pending requests: " +
                            KLLogManager.errorSummary(error, 160)
                    }, logLevel)
                }
                scheduleReconnectLocked(key)
            }
        }
    }

    override fun quicSocketDidWrite(socket: KLQUICSocket, streamId: Long, tag: Int?) = Unit

    /**
     * A stream that closes without a full response retries its request, and the freed stream slot
     * is then reused by the flush.
     */
    override fun quicSocketDidCloseStream(socket: KLQUICSocket, streamId: Long, error: Exception?) {
        senderFindQueue.dispatch {
            removeDecoderLocked(socket, streamId)
            val request = inFlightBySocket[socket]?.remove(streamId) ?: return@dispatch
            if (inFlightBySocket[socket]?.isEmpty() == true) inFlightBySocket.remove(socket)
            retryOrFinishLocked(request)
            socketKeys[socket]?.let { key ->
                if (senders[key] === socket) flushQueuedRequestsLocked(key, socket)
            }
        }
    }

    override fun quicSocketDidRead(socket: KLQUICSocket, streamId: Long, data: ByteArray) {
        if (data.isEmpty()) return
        // The block runs later, so it decodes this copy.
        val copiedData = data.copyOf()
        senderFindQueue.dispatch {
            val key = socketKeys[socket] ?: return@dispatch
            if (senders[key] !== socket) return@dispatch
            // Data on a stream with no request, such as one that was cancelled or expired, is
            // dropped.
            val request = inFlightBySocket[socket]?.get(streamId) ?: return@dispatch
            val decoder = decodersBySocket
                .getOrPut(socket) { mutableMapOf() }
                .getOrPut(streamId) { KLDNSDoQMessageDecoder() }
            // The budget is adjusted by the change in this decoder's buffered bytes.
            val previousRetainedBytes = decoder.retainedByteCount
            val messages = decoder.appendData(copiedData)
            updateDecoderRetainedBudgetLocked(previousRetainedBytes, decoder.retainedByteCount)
            // Once the shared cap is passed, this decoder is failed and its bytes are taken off
            // the total. The protocol error that follows then ends the request.
            if (decoder.protocolError == null && totalDecoderRetainedBytes > MAX_DECODER_RETAINED_BYTES_TOTAL) {
                val decoderRetainedBytes = decoder.retainedByteCount
                decoder.failRetainedByteBudget()
                totalDecoderRetainedBytes =
                    (totalDecoderRetainedBytes - decoderRetainedBytes).coerceAtLeast(0)
            }
            // A protocol error ends the request without a retry.
            decoder.protocolError?.let { error ->
                failProtocolLocked(socket, streamId, request, error)
                return@dispatch
            }
            // Only the first complete message is used; any further messages on the stream are
            // discarded.
            val response = messages.firstOrNull()?.copyOf() ?: return@dispatch
            // The caller's ID is written back big-endian; 4660 becomes 0x12 and 0x34.
            response[0] = (request.requestId ushr 8 and 0xff).toByte()
            response[1] = (request.requestId and 0xff).toByte()
            // The request is removed before finishing, so the stream's later close finds nothing
            // to retry.
            inFlightBySocket[socket]?.remove(streamId)
            if (inFlightBySocket[socket]?.isEmpty() == true) inFlightBySocket.remove(socket)
            removeDecoderLocked(socket, streamId)
            // A response also resets the backoff count.
            connectAttempts[key] = 0
            finishRequestLocked(request)
            // The route-key overload is used only when the request carried a route key.
            request.routeKey?.let { routeKey ->
                delegate.didReceiveData(response, request.host, request.port, request.peerName, routeKey, this)
            } ?: delegate.didReceiveData(response, request.host, request.port, request.peerName, this)
            flushQueuedRequestsLocked(key, socket)
        }
    }

    override fun quicSocketDidReceiveDatagram(socket: KLQUICSocket, data: ByteArray) = Unit

    override fun quicSocketDidSendDatagram(socket: KLQUICSocket, tag: Int?) = Unit

    /**
     * Admits a new request only while the per-server (256 requests / 1 MiB) and
     * total (4 MiB) outstanding budgets have room for it.
     */
    private fun enqueueNewRequestLocked(request: PendingRequest): Boolean {
        val key = request.serverKey
        val requests = outstandingRequestCounts[key] ?: 0
        val bytes = outstandingByteCounts[key] ?: 0
        val size = request.framedData.size
        // Clamping before subtracting keeps the room at zero or above, even if a counter
        // overshoots the limit.
        val byServerRoom = (MAX_OUTSTANDING_BYTES_PER_SERVER - bytes.coerceAtMost(MAX_OUTSTANDING_BYTES_PER_SERVER))
        val totalRoom = (MAX_OUTSTANDING_BYTES_TOTAL - totalOutstandingBytes.coerceAtMost(MAX_OUTSTANDING_BYTES_TOTAL))
        if (requests >= MAX_OUTSTANDING_REQUESTS_PER_SERVER || size > byServerRoom || size > totalRoom) {
            val logLevel = KLLogLevel.Warning
            if (logLevel.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Dropping DoQ request for " + KLLogManager.boundedString(key, 160) +
                        " because its outstanding budget is full"
                }, logLevel)
            }
            return false
        }
        // Counters grow here and shrink only in finishRequestLocked.
        pendingRequests.getOrPut(key) { ArrayDeque() }.addLast(request)
        outstandingRequestCounts[key] = requests + 1
        outstandingByteCounts[key] = bytes + size
        totalOutstandingBytes += size
        return true
    }

    private fun finishRequestLocked(request: PendingRequest) {
        // Finishing is idempotent. Counters floor at zero, and a key's entries are removed once
        // its count reaches zero.
        if (request.completed) return
        request.completed = true
        val key = request.serverKey
        val nextRequests = ((outstandingRequestCounts[key] ?: 0) - 1).coerceAtLeast(0)
        val nextBytes = ((outstandingByteCounts[key] ?: 0) - request.framedData.size).coerceAtLeast(0)
        totalOutstandingBytes = (totalOutstandingBytes - request.framedData.size).coerceAtLeast(0)
        if (nextRequests == 0) {
            outstandingRequestCounts.remove(key)
            outstandingByteCounts.remove(key)
        } else {
            outstandingRequestCounts[key] = nextRequests
            outstandingByteCounts[key] = nextBytes
        }
    }

    /**
     * Opens one bidirectional stream per queued request until no further stream
     * can be opened; the remaining requests stay queued for a later flush.
     */
    private fun flushQueuedRequestsLocked(key: String, socket: KLQUICSocket) {
        // Does nothing until the handshake is done, or when the socket is no longer the key's
        // current sender.
        if (!socket.isHandshakeCompleted || senders[key] !== socket) return
        val queue = pendingRequests[key] ?: return
        val now = KLTimerManager.time
        while (queue.isNotEmpty()) {
            val request = queue.removeFirst()
            if (request.completed) continue
            // Requests that expired while queued are finished here instead of being sent.
            if (request.deadline <= now) {
                finishRequestLocked(request)
                continue
            }
            val streamId = socket.openBidirectionalStream()
            // A negative stream ID means no stream can be opened now. The request goes back to the
            // front so that order is kept.
            if (streamId < 0) {
                queue.addFirst(request)
                break
            }
            inFlightBySocket.getOrPut(socket) { mutableMapOf() }[streamId] = request
            // The frame is written and the sending side of the stream is closed in one step.
            socket.writeDataAndClose(request.framedData, streamId, -1)
        }
        if (queue.isEmpty()) pendingRequests.remove(key)
    }

    private fun failProtocolLocked(
        socket: KLQUICSocket,
        streamId: Long,
        request: PendingRequest,
        error: Exception
    ) {
        val logLevel = KLLogLevel.Warning
        if (logLevel.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "DoQ stream $streamId failed protocol validation: " + KLLogManager.errorSummary(error, 160)
            }, logLevel)
        }
        // Removing the request before closing the stream stops the close callback from retrying
        // it.
        inFlightBySocket[socket]?.remove(streamId)
        if (inFlightBySocket[socket]?.isEmpty() == true) inFlightBySocket.remove(socket)
        removeDecoderLocked(socket, streamId)
        finishRequestLocked(request)
        socket.closeStream(streamId)
    }

    /**
     * Worked example: with deadline 5, time 4 and retryCount 0, the request gets retryCount 1 and
     * deadline 7 and goes to the front of its key's queue. A request that already has two retries
     * is finished instead. Nothing is flushed here; the caller flushes the queue or schedules a
     * reconnect.
     */
    private fun retryOrFinishLocked(request: PendingRequest) {
        if (request.completed) return
        val now = KLTimerManager.time
        if (request.deadline <= now || request.retryCount >= MAX_REQUEST_RETRIES) {
            finishRequestLocked(request)
            return
        }
        request.retryCount += 1
        request.deadline = now + DNS_REQUEST_TIMEOUT_SECONDS
        pendingRequests.getOrPut(request.serverKey) { ArrayDeque() }.addFirst(request)
    }

    /**
     * Subtracts everything the socket's decoders still buffer, flooring the total at zero.
     */
    private fun removeAllDecodersLocked(socket: KLQUICSocket) {
        val removed = decodersBySocket.remove(socket) ?: return
        totalDecoderRetainedBytes =
            (totalDecoderRetainedBytes - removed.values.sumOf { it.retainedByteCount }).coerceAtLeast(0)
    }

    private fun removeDecoderLocked(socket: KLQUICSocket, streamId: Long) {
        val decoders = decodersBySocket[socket] ?: return
        val removed = decoders.remove(streamId)
        if (removed != null) {
            totalDecoderRetainedBytes =
                (totalDecoderRetainedBytes - removed.retainedByteCount).coerceAtLeast(0)
        }
        // A socket's decoder map is dropped once it holds no decoders.
        if (decoders.isEmpty()) decodersBySocket.remove(socket)
    }

    private fun updateDecoderRetainedBudgetLocked(previousBytes: Int, currentBytes: Int) {
        // Applies the signed change, flooring at zero when the decoder shrank.
        totalDecoderRetainedBytes = if (currentBytes >= previousBytes) {
            totalDecoderRetainedBytes + currentBytes - previousBytes
        } else {
            (totalDecoderRetainedBytes - (previousBytes - currentBytes)).coerceAtLeast(0)
        }
    }

    /**
     * Backoff by attempt count: attempt 1 waits 250 ms and attempt 2 waits 500 ms. From attempt 3
     * on, RECONNECT_BURST_LIMIT sends the delay straight to 2000 ms.
     */
    private fun scheduleReconnectLocked(key: String) {
        // add returns false if a reconnect for this key is already pending.
        if (!scheduledReconnectKeys.add(key)) return
        val attempts = (connectAttempts[key] ?: 1).coerceAtLeast(1)
        val baseDelay = RECONNECT_BASE_DELAY_MILLIS shl (attempts - 1).coerceAtMost(3)
        val delayMillis = if (attempts < RECONNECT_BURST_LIMIT) {
            baseDelay.coerceAtMost(RECONNECT_MAX_DELAY_MILLIS)
        } else {
            RECONNECT_MAX_DELAY_MILLIS
        }
        // The generation is captured now, so the task can tell whether a network change happened
        // before it ran.
        val generation = networkGeneration
        reconnectScheduler.schedule(
            Runnable {
                senderFindQueue.dispatch {
                    scheduledReconnectKeys.remove(key)
                    // A network change in the meantime makes this reconnect stale.
                    if (generation != networkGeneration || senders[key] != null) return@dispatch
                    // The first queued request supplies host, port, SNI and proxy; with an empty
                    // queue no socket is opened.
                    val request = pendingRequests[key]?.firstOrNull() ?: return@dispatch
                    ensureConnectionLocked(request)
                }
            },
            delayMillis,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Skips 0 on wraparound, so the generation is never 0.
     */
    private fun nextGeneration(current: Long): Long =
        (current + 1L).let { if (it == 0L) 1L else it }

    /**
     * Joins generation, lowercased host, port and lowercased peer name with tabs. It then appends
     * "insecure" when verification is skipped and "via=" plus the route key when one is given.
     */
    private fun serverKey(
        generation: Long,
        host: String,
        port: Int,
        peerName: String,
        skipCertVerify: Boolean,
        routeKey: String?
    ): String {
        val base = generation.toString() + "\t" + host.lowercase(Locale.ROOT) + "\t" + port +
            "\t" + peerName.lowercase(Locale.ROOT)
        val insecure = if (skipCertVerify) base + "\tinsecure" else base
        return if (routeKey.isNullOrEmpty()) insecure else insecure + "\tvia=" + routeKey
    }

    /**
     * Timeouts are in KLTimerManager.time seconds and reconnect delays in milliseconds.
     */
    companion object {
        private const val CONNECT_TIMEOUT_SECONDS = 10f
        private const val DNS_REQUEST_TIMEOUT_SECONDS = 3f
        private const val MAX_REQUEST_RETRIES = 2
        private const val MINIMUM_DNS_MESSAGE_BYTES = 12
        private const val RECONNECT_BASE_DELAY_MILLIS = 250L
        private const val RECONNECT_MAX_DELAY_MILLIS = 2_000L
        private const val RECONNECT_BURST_LIMIT = 3
        private const val MAX_OUTSTANDING_REQUESTS_PER_SERVER = 256
        private const val MAX_OUTSTANDING_BYTES_PER_SERVER = 1_048_576
        private const val MAX_OUTSTANDING_BYTES_TOTAL = 4_194_304
        private const val MAX_DECODER_RETAINED_BYTES_TOTAL = 4_194_304

        /**
         * Prefixes the message with its length as two big-endian bytes; a 300-byte message gets
         * 0x01 and 0x2C. A null message yields an empty array.
         */
        fun encodeDoQMessage(message: ByteArray?): ByteArray {
            if (message == null) return ByteArray(0)
            require(message.size <= UShort.MAX_VALUE.toInt()) {
                "DoQ message length must fit uint16: ${message.size}"
            }
            val frame = ByteArray(2 + message.size)
            frame[0] = ((message.size ushr 8) and 0xff).toByte()
            frame[1] = (message.size and 0xff).toByte()
            System.arraycopy(message, 0, frame, 2, message.size)
            return frame
        }

        /**
         * Reads only the prefix and returns the body length and total frame length. For 0x00, 0x1D
         * it returns (29, 31), whatever follows in the frame.
         */
        fun decodeDoQMessage(frame: ByteArray): Pair<Int, Int>? {
            if (frame.size < 2) return null
            val length = ((frame[0].toInt() and 0xff) shl 8) or (frame[1].toInt() and 0xff)
            return length to (2 + length)
        }

    }

    /**
     * These snapshots run synchronously on senderFindQueue, so they see state after all earlier
     * dispatched blocks.
     */
    internal fun outstandingBudgetForTesting(): Pair<Int, Int> =
        senderFindQueue.sync {
            (outstandingRequestCounts.values.sum() to totalOutstandingBytes)
        }

    internal fun retainedDecoderBytesForTesting(): Int =
        senderFindQueue.sync { totalDecoderRetainedBytes }

    internal fun connectionKeysForTesting(): Set<String> =
        senderFindQueue.sync { senders.keys.toSet() }
}
