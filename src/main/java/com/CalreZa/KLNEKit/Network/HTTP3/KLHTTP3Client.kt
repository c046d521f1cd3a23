package com.CalreZa.KLNEKit.Network.HTTP3

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLHysteria2Protocol
import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLQPACKEncoder
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketProvider
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICStreamResetException
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.X509TrustManager

/**
HTTP/3 client over a single QUIC connection.

Each bidirectional stream carries one request. Header blocks are
QPACK-encoded; the client advertises a zero-capacity dynamic table and no
blocked streams, and opens its control and QPACK streams on connect. The
server's control stream is parsed for SETTINGS and GOAWAY; other server
unidirectional streams are ignored, and server push is rejected. All
mutable state lives on [queue].
 */
class KLHTTP3Client(
    private val host: String,
    private val port: Int,
    private val peerName: String? = null,
    private val skipVerify: Boolean = false,
    private val underlyingProxyFactory: KLAdapterFactory? = null,
    private val connectTimeoutMillis: Long = 5_000L,
    private val serverTrustManager: X509TrustManager? = null,
    private val checksServerName: Boolean = true
) : KLQUICSocketDelegate, Closeable, KLHTTP3ClientFace {

    /** Whether new requests may be sent; readable off the queue. */
    @Volatile
    override var acceptsRequests: Boolean = false
        private set
    /** Owes one availability notification for the current connection;
    dispatch-touched only. */
    private var unavailableOwed = false

    /** Invoked on the queue when an established connection stops taking
    requests. */
    @Volatile
    override var unavailableHandler: ((KLHTTP3ClientFace) -> Unit)? = null

    @Volatile
    override var authority: String? = KLNetworkUtils.authorityForHost(host, port, 443)

    /** The serial queue all mutable state below lives on. */
    private val queue = KLSerialQueue("KLHTTP3Client.$host:$port")
    /** Runs the connect and request deadlines, which then dispatch onto [queue]. */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            val thread = Thread(runnable, "KLHTTP3Client.Deadline.$host:$port")
            // A daemon thread does not keep the process alive.
            thread.isDaemon = true
            thread
        }
    /** The connection in use or being dialled, or null when there is none. */
    private var socket: KLQUICSocket? = null
    private var connectDeadline: ScheduledFuture<*>? = null
    private var connected = false
    private var closed = false
    private var admittedRequestCount = 0
    private var admittedRequestBytes = 0
    private var bufferedResponseBytes = 0
    /** GOAWAY means new requests are unsafe, while existing streams below
    the advertised id may drain. */
    private var goingAway = false
    /**
     * Long.MAX_VALUE means no request is cut off until a GOAWAY arrives.
     */
    private var goAwayId = Long.MAX_VALUE

    /** Advanced whenever a connection is started or torn down; the connect
    deadline compares its captured socket as well as this value. Zero is
    skipped. */
    private var connectionGeneration = 1L

    /**
     * [type] stays -1 until the stream-type varint arrives. [skipping] is the unread remainder of
     * a skipped control frame.
     */
    class PeerStream {
        var buffer = ByteArray(0)
        var type = -1L
        var settingsReceived = false
        var skipping = 0L
    }
    private val peerStreams: MutableMap<Long, PeerStream> = mutableMapOf()
    private val qpackEncoder = KLQPACKEncoder()

    class RequestContext(
        val streamId: Long,
        val requestBytes: Int,
        val maximumResponseBodyBytes: Int,
        val completion: (Int, Map<String, String>?, ByteArray?, Exception?) -> Unit,
        val streaming: Boolean = false,
        val onHead: KLHTTP3StreamHeadHandler? = null,
        val onBody: KLHTTP3StreamBodyHandler? = null,
        val onClose: KLHTTP3StreamCloseHandler? = null,
        /** Whether reads are requested only as the consumer allows; see
        [readPaused] and [readsAhead]. */
        val consumerPaced: Boolean = false
    ) {
        var statusCode = 0
        val responseHeaders = LinkedHashMap<String, String>()
        var interimResponses = 0
        val responseBody = ByteArrayOutputStream()
        var receivedHeaderBytes = 0
        var trailersReceived = false
        var requestBody: ByteArray? = null
        var requestBodyOffset = 0
        var requestWritesInFlight = 0
        var responseBudgetBytes = 0
        var deadline: ScheduledFuture<*>? = null
        /** The remaining octets of the DATA frame whose header has been
        consumed, for a streaming request: a frame body is delivered as it
        arrives rather than waited for. */
        var dataFrameRemaining = 0L
        /** Whether [onHead] has fired, so a trailing HEADERS frame cannot
        deliver it twice. */
        var headDelivered = false
        /** Whether the request's upload stays open after its headers. */
        var keepsOpen = false
        var completed = false
        var buffer = ByteArray(0)
        /** Consumer-paced streams read only while not paused: [readPaused]
        is the caller's side of the flow control, [readsAhead] the reads
        already requested of the socket, never more than
        [PACED_READS_AHEAD] of them. */
        var readPaused = false
        var readsAhead = 0
        /** The body limit plus room for the stream's framing and headers. */
        val maximumResponseStreamBytes = maximumResponseBodyBytes + 131072
    }
    private val requests: MutableMap<Long, RequestContext> = mutableMapOf()

    private val connectCompletions = mutableListOf<(Boolean, Exception?) -> Unit>()

    /** Bidirectional streams still available for new requests; 0 while no
    usable connection exists. */
    override fun availableRequests(): Long = queue.sync<Long> {
        val socket = socket
        if (closed || socket == null || !connected || goingAway) 0L
        else socket.availableBidirectionalStreams()
    }

    private fun grantStreamReadsLocked(context: RequestContext) {
        // Paused, finished or non-paced streams request no reads here.
        if (!context.consumerPaced || context.readPaused || context.completed)
            return
        val socket = socket ?: return
        // Tops reads up to the limit. For example, with one read ahead, three more are requested.
        while (context.readsAhead < PACED_READS_AHEAD) {
            context.readsAhead += 1
            socket.requestStreamRead(context.streamId)
        }
    }

    /**
     * Starts a connection unless one is established or being dialled.
     * [completion], when given, is told whether the connection came up.
     */
    override fun connect(completion: ((Boolean, Exception?) -> Unit)?) = queue.dispatch {
        if (closed) {
            completion?.invoke(false, IllegalStateException("HTTP/3 client is closed"))
            return@dispatch
        }
        if (connected) {
            completion?.invoke(true, null)
            return@dispatch
        }
        if (completion != null) {
            // Refused waiters return before any dial starts.
            if (connectCompletions.size >= MAXIMUM_CONNECT_WAITERS) {
                completion(
                    false,
                    KLHTTP3LimitException("HTTP/3 connect waiters exceeded $MAXIMUM_CONNECT_WAITERS")
                )
                return@dispatch
            }
            connectCompletions.add(completion)
        }
        // A non-null socket while unconnected is a dial in progress, so the caller only waits on
        // it.
        if (socket != null) return@dispatch

        val replacement = KLQUICSocketProvider.create()
        // The generation is advanced before the deadline captures it, so a deadline from an
        // earlier dial cannot fire for this one.
        connectionGeneration = nextGeneration(connectionGeneration)
        val generation = connectionGeneration
        this.socket = replacement
        // Peer stream state from an earlier connection is discarded.
        peerStreams.clear()
        goingAway = false
        goAwayId = Long.MAX_VALUE
        replacement.delegate = this
        replacement.setUnderlyingProxy(underlyingProxyFactory)
        replacement.setServerTrustManager(serverTrustManager, checksServerName)
        replacement.setStreamFailuresIsolated(true)
        startConnectDeadlineLocked(replacement, generation)
        replacement.connect(host, port, peerName, skipVerify, listOf("h3"))
    }

    override fun sendRequest(
        method: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBodyBytes: Int,
        completion: (Int, Map<String, String>?, ByteArray?, Exception?) -> Unit
    ) {
        // Body and headers are copied before dispatch, since the caller may
        // mutate them.
        val body = body?.copyOf()
        val headers = headers.toMap()
        // Clamps the limit into range. For example, -5 becomes 0 and 5 MiB becomes 1 MiB.
        val maximumResponseBodyBytes = maximumResponseBodyBytes
            .coerceIn(0, MAXIMUM_RESPONSE_BODY_BYTES)
        // The authority is read at call time, not when the queue runs the request.
        val authority = authority
        queue.dispatch {
            val socket = socket
            if (closed || socket == null || !connected) {
                completion(0, null, null, IllegalStateException("HTTP/3 client is not connected"))
                return@dispatch
            }
            if (goingAway) {
                completion(
                    0, null, null,
                    KLHTTP3UnprocessedException("HTTP/3 server is going away")
                )
                return@dispatch
            }
            if (authority.isNullOrEmpty()) {
                completion(0, null, null, IllegalStateException("HTTP/3 request has no authority"))
                return@dispatch
            }

            val headerFields = buildHeaderPairs(method, path, authority, headers, body)
            val requestBytes = calculateRequestBytes(headerFields, body)
            if (requestBytes == null) {
                completion(
                    0, null, null,
                    KLHTTP3LimitException("HTTP/3 request exceeded its size limit")
                )
                return@dispatch
            }
            // Admission is reserved before the stream opens and released on every failure path
            // after it.
            if (!reserveRequestLocked(requestBytes)) {
                completion(
                    0, null, null,
                    KLHTTP3LimitException("HTTP/3 request admission is full")
                )
                return@dispatch
            }

            val streamId = socket.openBidirectionalStream()
            if (streamId < 0) {
                releaseRequestAdmissionLocked(requestBytes)
                completion(0, null, null, IllegalStateException("Failed to open QUIC stream"))
                return@dispatch
            }

            val context = RequestContext(streamId, requestBytes, maximumResponseBodyBytes, completion)
            requests[streamId] = context
            // Only buffered requests get a deadline.
            startRequestDeadlineLocked(context, socket)

            val block = qpackEncoder.encodeHeaders(headerFields)
            // This check runs after the stream opens, so the failure path resets the stream and
            // releases admission through finishRequestLocked.
            if (block.size > MAXIMUM_HEADER_BYTES) {
                finishRequestLocked(context, error = KLHTTP3LimitException(
                    "Encoded HTTP/3 headers exceeded $MAXIMUM_HEADER_BYTES bytes"
                ), cancel = true)
                return@dispatch
            }
            val headers = frame(FRAME_HEADERS, block)
            // With a body, the HEADERS frame is followed by one DATA frame carrying FIN. Without
            // one, HEADERS alone carries FIN.
            if (body != null && body.isNotEmpty()) {
                socket.writeData(headers, streamId, -1)
                socket.writeDataAndClose(frame(FRAME_DATA, body), streamId, -1)
            } else {
                socket.writeDataAndClose(headers, streamId, -1)
            }
        }
    }

    override fun sendStreamingRequest(
        method: String,
        path: String,
        headers: Map<String, String>,
        consumerPaced: Boolean,
        onHead: KLHTTP3StreamHeadHandler,
        onBody: KLHTTP3StreamBodyHandler,
        onClose: KLHTTP3StreamCloseHandler
    ): Long = sendStreamingRequest(method, path, headers, consumerPaced, false, onHead, onBody, onClose)

    /** Opens a streaming request. With [keepsOpen] the upload stays open
    for [writeBody] pieces until [closeStreamWrite]. Returns the QUIC
    stream id, or -1 after reporting the failure through [onClose]. */
    override fun sendStreamingRequest(
        method: String,
        path: String,
        headers: Map<String, String>,
        consumerPaced: Boolean,
        keepsOpen: Boolean,
        onHead: KLHTTP3StreamHeadHandler,
        onBody: KLHTTP3StreamBodyHandler,
        onClose: KLHTTP3StreamCloseHandler
    ): Long {
        val headers = headers.toMap()
        val authority = authority
        return queue.sync<Long> {
            val socket = socket
            if (closed || socket == null || !connected) {
                onClose.onClose(IllegalStateException("HTTP/3 client is not connected"))
                return@sync -1L
            }
            if (goingAway) {
                onClose.onClose(KLHTTP3UnprocessedException("HTTP/3 server is going away"))
                return@sync -1L
            }
            if (authority.isNullOrEmpty()) {
                onClose.onClose(IllegalStateException("HTTP/3 request has no authority"))
                return@sync -1L
            }

            val headerFields = buildHeaderPairs(method, path, authority, headers, null, false)
            val requestBytes = calculateRequestBytes(headerFields, null)
            if (requestBytes == null) {
                onClose.onClose(KLHTTP3LimitException("HTTP/3 request exceeded its size limit"))
                return@sync -1L
            }

            val streamId = socket.openBidirectionalStream(consumerPaced)
            if (streamId < 0) {
                onClose.onClose(IllegalStateException("Failed to open QUIC stream"))
                return@sync -1L
            }

            val context = RequestContext(
                streamId, requestBytes, MAXIMUM_RESPONSE_BODY_BYTES, { _, _, _, _ -> },
                streaming = true, onHead = onHead, onBody = onBody,
                onClose = onClose, consumerPaced = consumerPaced
            )
            context.keepsOpen = keepsOpen
            requests[streamId] = context

            val block = qpackEncoder.encodeHeaders(headerFields)
            if (block.size > MAXIMUM_HEADER_BYTES) {
                finishRequestLocked(context, error = KLHTTP3LimitException(
                    "Encoded HTTP/3 headers exceeded $MAXIMUM_HEADER_BYTES bytes"
                ), cancel = true)
                return@sync -1L
            }
            val headersFrame = frame(FRAME_HEADERS, block)
            if (keepsOpen) {
                socket.writeData(headersFrame, streamId, -1)
            } else {
                socket.writeDataAndClose(headersFrame, streamId, -1)
            }
            grantStreamReadsLocked(context)
            streamId
        }
    }

    /** Opens a streaming request with the given [fields] and an optional
    body. The response surfaces as [onHead] / [onBody] chunks / [onClose].
    Returns the QUIC stream id, or -1 when the stream cannot be opened.
    Teardown of an opened stream fails it through [onClose]. */
    override fun openStream(
        method: String,
        authority: String,
        path: String,
        fields: List<Pair<String, String>>,
        body: ByteArray?,
        consumerPaced: Boolean,
        onHead: KLHTTP3StreamHeadHandler,
        onBody: KLHTTP3StreamBodyHandler,
        onClose: KLHTTP3StreamCloseHandler
    ): Long {
        // Same dispatch boundary as [sendRequest]: the caller's body and
        // fields are copied before the queue takes them.
        val body = body?.takeIf { it.isNotEmpty() }?.copyOf()
        val fields = fields.toList()
        return queue.sync<Long> {
            val socket = socket
            // These early refusals return -1 without calling [onClose]. Only an opened stream
            // reports through it.
            if (closed || socket == null || !connected || goingAway ||
                authority.isEmpty() || socket.availableBidirectionalStreams() <= 0
            ) -1L
            else {
                val headerFields = buildList {
                    add(":method" to method)
                    add(":scheme" to "https")
                    add(":authority" to authority)
                    add(":path" to path)
                    fields.forEach { add(it.first.lowercase() to it.second) }
                    if (body != null) add("content-length" to body.size.toString())
                }
                val fieldBlock = qpackEncoder.encodeHeaders(headerFields)
                if (fieldBlock.size > MAXIMUM_HEADER_BYTES) -1L
                else {
                    val streamId = socket.openBidirectionalStream(consumerPaced)
                    if (streamId < 0) -1L
                    else {
                        val context = RequestContext(
                            streamId, 0, MAXIMUM_RESPONSE_BODY_BYTES, { _, _, _, _ -> },
                            streaming = true, onHead = onHead, onBody = onBody,
                            onClose = onClose, consumerPaced = consumerPaced
                        )
                        requests[streamId] = context
                        val headers = frame(FRAME_HEADERS, fieldBlock)
                        if (body != null) {
                            // The headers go out with a single DATA frame
                            // header; the body itself follows in pieces
                            // through [pumpRequestBodyLocked].
                            context.requestBody = body
                            // The headers-plus-DATA-header preamble counts as one of the in-flight
                            // writes.
                            context.requestWritesInFlight = 1
                            // The DATA frame header declares the whole body length up front, so
                            // the pieces that follow are raw payload bytes.
                            val preamble = headers +
                                    encodeVarint(FRAME_DATA) + encodeVarint(body.size.toLong())
                            socket.writeData(preamble, streamId, -1)
                            pumpRequestBodyLocked(context)
                        } else {
                            socket.writeDataAndClose(headers, streamId, -1)
                        }
                        grantStreamReadsLocked(context)
                        streamId
                    }
                }
            }
        }
    }

    /**
     * Writes a body piece as a DATA frame onto an open streaming request;
     * end-of-body is signalled via [closeStreamWrite]. Queued behind the
     * stream's opening; dropped once the client is disconnected or the
     * stream finished.
     */
    override fun writeBody(data: ByteArray, streamId: Long) {
        val data = data.copyOf()
        queue.dispatch {
            val socket = socket
            if (closed || socket == null || !connected) return@dispatch
            val context = requests[streamId] ?: return@dispatch
            // Writes only reach streaming requests that have not finished.
            if (!context.completed && context.streaming) {
                socket.writeData(frame(FRAME_DATA, data), streamId, -1)
            }
        }
    }

    /** Ends the upload of an open streaming request. Queued for the same
    ordering as [writeBody]. */
    override fun closeStreamWrite(streamId: Long) {
        queue.dispatch {
            val socket = socket
            if (closed || socket == null || !connected) return@dispatch
            val context = requests[streamId] ?: return@dispatch
            if (!context.completed && context.streaming) socket.closeStream(streamId)
        }
    }

    /**
     * Caller-controlled read flow for a consumer-paced stream: paused, the
     * stream stops requesting reads and QUIC's flow control closes the
     * window behind it.
     */
    override fun setStreamReadPaused(streamId: Long, paused: Boolean) {
        queue.dispatch {
            if (closed) return@dispatch
            requests[streamId]?.let {
                if (!it.consumerPaced || it.completed) return@let
                // Resuming immediately re-grants reads up to [PACED_READS_AHEAD].
                it.readPaused = paused
                grantStreamReadsLocked(it)
            }
        }
    }

    override fun disconnect() = queue.dispatch {
        if (closed) return@dispatch
        closed = true
        connected = false
        connectionGeneration = nextGeneration(connectionGeneration)
        // [closed] is set first, so queued work and late deadlines see a closed client.
        cancelConnectDeadlineLocked()

        val socket = socket
        this.socket = null
        peerStreams.clear()
        // The delegate is detached before disconnect, and stale callbacks fail the socket identity
        // check.
        socket?.delegate = null
        socket?.disconnect()
        connectionBecameUnavailableLocked()
        val error = IllegalStateException("HTTP/3 connection closed")
        for (request in requests.values.toList()) {
            finishRequestLocked(request, error = error, cancel = false)
        }
        completeConnectWaitersLocked(false, error)
        // Shutting the scheduler down drops deadlines that have not yet fired. The client cannot
        // be reconnected afterwards.
        scheduler.shutdownNow()
    }

    private fun buildHeaderPairs(
        method: String,
        path: String,
        authority: String,
        headers: Map<String, String>,
        body: ByteArray?,
        includeDefaultHeaders: Boolean = true
    ): List<Pair<String, String>> {
        return buildList {
            add(":method" to method)
            add(":scheme" to "https")
            add(":authority" to authority)
            add(":path" to path)
            if (includeDefaultHeaders) {
                if (body != null && body.isNotEmpty()) {
                    add("content-length" to body.size.toString())
                    add("content-type" to "application/dns-message")
                }
                add("accept" to "application/dns-message")
            } else if (body != null && body.isNotEmpty()) {
                add("content-length" to body.size.toString())
            }
            headers.forEach { (key, value) -> add(key.lowercase() to value) }
        }
    }

    private fun calculateRequestBytes(headers: List<Pair<String, String>>, body: ByteArray?): Int? {
        val bodyBytes = body?.size ?: 0
        // The body limit is checked before header sizes are summed.
        if (bodyBytes > MAXIMUM_REQUEST_BODY_BYTES) return null

        // Sizes are summed as a Long, and the loop stops at the first field over the limit.
        var headerBytes = 0L
        for ((name, value) in headers) {
            headerBytes += name.toByteArray(Charsets.UTF_8).size.toLong()
            headerBytes += value.toByteArray(Charsets.UTF_8).size.toLong()
            if (headerBytes > MAXIMUM_HEADER_BYTES) return null
        }

        val total = headerBytes + bodyBytes
        // Only field names and values are counted, with no per-field overhead.
        return if (total > MAXIMUM_SINGLE_REQUEST_BYTES) null else total.toInt()
    }

    private fun reserveRequestLocked(requestBytes: Int): Boolean {
        if (admittedRequestCount >= MAXIMUM_CONCURRENT_REQUESTS) return false
        // The remaining room is compared instead of summing, to avoid overflow. For example, with
        // an 8 MiB cap and 7.5 MiB admitted, a 1 MiB request is refused.
        if (requestBytes > MAXIMUM_ADMITTED_REQUEST_BYTES -
            admittedRequestBytes.coerceAtMost(MAXIMUM_ADMITTED_REQUEST_BYTES)
        ) return false
        admittedRequestCount += 1
        admittedRequestBytes += requestBytes
        return true
    }

    internal fun admissionForTesting(): Triple<Int, Int, Int> = queue.sync {
        Triple(admittedRequestCount, admittedRequestBytes, bufferedResponseBytes)
    }

    private fun releaseRequestAdmissionLocked(requestBytes: Int) {
        if (admittedRequestCount > 0) admittedRequestCount -= 1
        // The counters never go below zero, even on a release with nothing reserved.
        admittedRequestBytes = (admittedRequestBytes - requestBytes).coerceAtLeast(0)
    }

    private fun reserveResponseBytesLocked(context: RequestContext, amount: Int): Boolean {
        // This is both the per-request and the aggregate budget. Both count raw stream bytes,
        // framing included.
        if (amount > context.maximumResponseStreamBytes -
            context.responseBudgetBytes.coerceAtMost(context.maximumResponseStreamBytes)
        ) return false
        if (amount > MAXIMUM_BUFFERED_RESPONSE_BYTES -
            bufferedResponseBytes.coerceAtMost(MAXIMUM_BUFFERED_RESPONSE_BYTES)
        ) return false
        bufferedResponseBytes += amount
        context.responseBudgetBytes += amount
        return true
    }

    /** Requests whose stream id is below the advertised GOAWAY id continue
    to drain; those at or above it fail as unprocessed, and nothing new
    may join them. */
    private fun didReceiveGoAwayLocked(identifier: Long) {
        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[HTTP3] GOAWAY from $host:$port" }, level)
        }
        // A later GOAWAY can only lower the limit. For example, ids 8 then 12 leave 8 in force,
        // while 8 then 4 leave 4.
        goAwayId = minOf(goAwayId, identifier)
        goingAway = true
        acceptsRequests = false
        val socket = socket
        for (request in requests.values.toList()) {
            if (request.streamId >= goAwayId) {
                finishRequestLocked(
                    request,
                    error = KLHTTP3UnprocessedException("HTTP/3 server is going away"),
                    cancel = true
                )
                // Finishing the last request while going away retires the connection, and that
                // already fails every other request. Once the socket has changed, the loop's
                // snapshot is stale and must not be walked further.
                if (this.socket !== socket) return
            }
        }
        stopTakingRequestsLocked()
    }

    /** Stops new requests on the current connection and retires it once no
    request is left on it. */
    private fun stopTakingRequestsLocked() {
        val socket = socket ?: return
        goingAway = true
        acceptsRequests = false
        // A GOAWAY seen before the handshake confirms only sets [goingAway]. quicSocketDidConnect
        // then calls back here to retire the connection.
        if (connected) {
            connectionBecameUnavailableLocked()
            // With nothing left to drain, the connection is retired at once.
            if (requests.isEmpty()) {
                failConnectionLocked(socket, KLHTTP3UnprocessedException(
                    "HTTP/3 server is going away"
                ))
            }
        }
    }

    /**
     * Called only on [queue]: clears [acceptsRequests] and, once per
     * established connection, notifies [unavailableHandler].
     */
    private fun connectionBecameUnavailableLocked() {
        acceptsRequests = false
        // Fires at most once per established connection. The flag is re-armed only in
        // quicSocketDidConnect.
        if (unavailableOwed) {
            unavailableOwed = false
            unavailableHandler?.invoke(this)
        }
    }

    private fun completeConnectWaitersLocked(connected: Boolean, error: Exception?) {
        val completions = connectCompletions.toList()
        connectCompletions.clear()
        for (completion in completions) completion(connected, error)
    }

    private fun startRequestDeadlineLocked(context: RequestContext, socket: KLQUICSocket) {
        context.deadline = scheduler.schedule(
            Runnable {
                queue.dispatch {
                    if (!closed && this.socket === socket && requests[context.streamId] === context) {
                        finishRequestLocked(
                            context,
                            error = KLHTTP3TimeoutException("HTTP/3 request timed out"),
                            cancel = true
                        )
                    }
                }
            },
            REQUEST_TIMEOUT_MILLIS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun startConnectDeadlineLocked(socket: KLQUICSocket, generation: Long) {
        cancelConnectDeadlineLocked()
        connectDeadline = scheduler.schedule(
            Runnable {
                queue.dispatch {
                    // A deadline fires only for the dial it was armed for. The socket identity and
                    // the generation must both still match, and the connection must still be
                    // unconnected.
                    if (!closed && this.socket === socket && connectionGeneration == generation && !connected) {
                        failConnectionLocked(
                            socket,
                            KLHTTP3TimeoutException("HTTP/3 connect timed out")
                        )
                    }
                }
            },
            connectTimeoutMillis.coerceAtLeast(1L),
            TimeUnit.MILLISECONDS
        )
    }

    private fun cancelConnectDeadlineLocked() {
        connectDeadline?.cancel(false)
        connectDeadline = null
    }

    /**
     * Zero is never handed out, so a generation of 0 cannot match any armed deadline.
     */
    private fun nextGeneration(current: Long): Long {
        val next = current + 1L
        return if (next == 0L) 1L else next
    }

    private fun finishRequestLocked(
        context: RequestContext,
        statusCode: Int = 0,
        responseHeaders: Map<String, String>? = null,
        responseBody: ByteArray? = null,
        error: Exception?,
        cancel: Boolean
    ) {
        // Finishing is idempotent. Later callbacks for a finished request do nothing, and counters
        // are never released twice.
        if (context.completed) return
        context.completed = true
        // Removes only when the entry is still this context, so a newer context on the same id is
        // left in place.
        requests.remove(context.streamId, context)
        context.deadline?.cancel(false)
        context.deadline = null
        // A streaming request holds no request admission or response budget.
        if (!context.streaming) {
            releaseRequestAdmissionLocked(context.requestBytes)
            bufferedResponseBytes = (bufferedResponseBytes - context.responseBudgetBytes).coerceAtLeast(0)
            context.responseBudgetBytes = 0
        }
        context.requestBody = null

        // Cancel resets the stream with ERROR_REQUEST_CANCELLED. Teardown paths pass false because
        // the socket is already gone.
        if (cancel) {
            val socket = socket
            socket?.resetStream(context.streamId, ERROR_REQUEST_CANCELLED)
        }
        if (context.streaming) {
            context.onClose?.onClose(error)
        } else {
            context.completion(statusCode, responseHeaders, responseBody, error)
        }
        // Once a GOAWAY has drained every request, the connection is retired.
        val socket = socket
        // This is the drain rule after GOAWAY: once the last request leaves, the connection is
        // closed.
        if (goingAway && connected && socket != null && requests.isEmpty()) {
            failConnectionLocked(socket, KLHTTP3UnprocessedException(
                "HTTP/3 server is going away"
            ))
        }
    }

    private fun failConnectionLocked(socket: KLQUICSocket, error: Exception) {
        // Callbacks from a replaced or torn-down socket are ignored, so they cannot tear down the
        // current connection.
        if (this.socket !== socket) return
        cancelConnectDeadlineLocked()
        connected = false
        // The socket is cleared before requests are failed. This keeps finishRequestLocked's
        // retire check from re-entering, and keeps completions from starting work on the dying
        // connection.
        this.socket = null
        peerStreams.clear()
        connectionGeneration = nextGeneration(connectionGeneration)
        socket.delegate = null
        socket.disconnect()
        connectionBecameUnavailableLocked()
        for (request in requests.values.toList()) {
            finishRequestLocked(request, error = error, cancel = false)
        }
        // A connect still dialling has waiters to fail too.
        completeConnectWaitersLocked(false, error)
        val level = KLLogLevel.Info
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[HTTP3] Disconnected from $host:$port: ${error.message.orEmpty()}" },
                level
            )
        }
    }

    override fun quicSocketDidConnect(socket: KLQUICSocket) = queue.dispatch {
        if (closed || this.socket !== socket) return@dispatch
        cancelConnectDeadlineLocked()
        val control = socket.openUnidirectionalStream()
        val encoder = socket.openUnidirectionalStream()
        val decoder = socket.openUnidirectionalStream()
        if (control < 0 || encoder < 0 || decoder < 0) {
            failConnectionLocked(socket, IllegalStateException("Failed to open HTTP/3 control streams"))
            return@dispatch
        }
        // Byte 0 is the control stream type, sent before the SETTINGS frame.
        val settings = byteArrayOf(0.toByte()) + encodeSettingsFrame()
        socket.writeData(settings, control, -1)
        socket.writeData(byteArrayOf(STREAM_TYPE_QPACK_ENCODER.toByte()), encoder, -1)
        socket.writeData(byteArrayOf(STREAM_TYPE_QPACK_DECODER.toByte()), decoder, -1)
        // Connected is set only after the control and QPACK streams are opened and written.
        connected = true
        // Armed only now: the handshake is confirmed, so a later loss is
        // the availability window closing, not a connect that never was.
        unavailableOwed = true
        acceptsRequests = !goingAway
        val level = KLLogLevel.Info
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[HTTP3] Connected to $host:$port" }, level)
        }
        // Waiters learn of success before a pending GOAWAY retires the connection.
        completeConnectWaitersLocked(true, null)
        // A GOAWAY seen before the connect confirmed still retires the
        // connection.
        if (goingAway) stopTakingRequestsLocked()
    }

    override fun quicSocketDidClose(socket: KLQUICSocket, error: Exception?) = queue.dispatch {
        if (this.socket !== socket) return@dispatch
        failConnectionLocked(socket, error ?: IllegalStateException("HTTP/3 connection closed"))
    }

    override fun quicSocketDidRead(socket: KLQUICSocket, streamId: Long, data: ByteArray) {
        // Empty reads are dropped before any copy or dispatch.
        if (data.isEmpty()) return
        // QUIC read ownership ends at this callback; the single serial queue
        // owns every buffer operation.
        val data = data.copyOf()
        queue.dispatch {
            if (closed || this.socket !== socket) return@dispatch
            val request = requests[streamId]
            if (request == null) {
                // Server-initiated unidirectional streams.
                if ((streamId and 3L) == 3L) {
                    didReceivePeerStreamDataLocked(data, streamId)
                }
                return@dispatch
            }
            // A read this answers returns its slot, so the next grant finds
            // room.
            if (request.readsAhead > 0) request.readsAhead -= 1

            // Only buffered requests reserve budget. Streaming requests hand data on rather than
            // accumulating it.
            if (!request.streaming &&
                !reserveResponseBytesLocked(request, data.size)
            ) {
                finishRequestLocked(
                    request,
                    error = KLHTTP3LimitException(
                        "HTTP/3 aggregate response budget is full"
                    ),
                    cancel = true
                )
                return@dispatch
            }

            // The limit check is written as a subtraction so a near-full buffer cannot overflow
            // Int.
            if (data.size > MAXIMUM_BUFFERED_FRAME_BYTES -
                request.buffer.size.coerceAtMost(MAXIMUM_BUFFERED_FRAME_BYTES)
            ) {
                finishRequestLocked(
                    request,
                    error = KLHTTP3LimitException(
                        "HTTP/3 response frame buffer exceeded its limit"
                    ),
                    cancel = true
                )
                return@dispatch
            }

            request.buffer += data
            parseFramesLocked(request)?.let { error ->
                finishRequestLocked(request, error = error, cancel = true)
            } ?: run {
                if (request.streaming) {
                    // The next read is requested after this chunk is
                    // consumed, so an unconsumed response stalls its
                    // source instead of buffering.
                    grantStreamReadsLocked(request)
                    return@run
                }

                // A buffered response completes early only once trailers have been parsed with
                // nothing left buffered; otherwise it completes when its stream ends.
                val responseReady = !request.completed &&
                    request.statusCode != 0 &&
                    request.trailersReceived &&
                    request.buffer.isEmpty()

                if (responseReady) {
                    finishRequestLocked(
                        request,
                        request.statusCode,
                        request.responseHeaders.toMap(),
                        request.responseBody.toByteArray(),
                        null,
                        false
                    )
                }
            }
        }
    }

    /** Datagrams are not used by this client. */
    override fun quicSocketDidReceiveDatagram(socket: KLQUICSocket, data: ByteArray) {
    }

    /** Datagram-send completions are not used here. */
    override fun quicSocketDidSendDatagram(socket: KLQUICSocket, tag: Int?) {
    }

    override fun quicSocketDidCloseStream(
        socket: KLQUICSocket,
        streamId: Long,
        error: Exception?
    ) = queue.dispatch {
        if (this.socket !== socket) return@dispatch
        val request = requests[streamId] ?: run {
            peerStreamEndedLocked(streamId)
            return@dispatch
        }

        // A reset that carries an HTTP/3 error code is reported as a
        // [KLHTTP3StreamException].
        val failed = (error as? KLQUICStreamResetException)?.errorCode
            ?.let { KLHTTP3StreamException(it) } ?: error
        if (request.streaming) {
            // A clean end with an incomplete frame or no final status
            // still fails the exchange.
            val incomplete = failed ?: when {
                request.buffer.isNotEmpty() || request.dataFrameRemaining > 0L ->
                    KLHTTP3ProtocolException("HTTP/3 response ended with an incomplete frame")
                request.statusCode == 0 ->
                    KLHTTP3ProtocolException("HTTP/3 response is missing a valid :status header")
                else -> null
            }
            finishRequestLocked(request, error = incomplete, cancel = failed != null)
            return@dispatch
        }

        // For a buffered request, a clean end after a final status with no partial frame left
        // completes the response; any other end of stream is an error.
        if (failed == null && request.statusCode != 0 && request.buffer.isEmpty()) {
            finishRequestLocked(
                request,
                request.statusCode,
                request.responseHeaders.toMap(),
                request.responseBody.toByteArray(),
                null,
                false
            )
            return@dispatch
        }
        val exchange = failed
            ?: KLHTTP3ProtocolException("HTTP/3 response stream ended before completion")
        finishRequestLocked(request, error = exchange, cancel = false)
    }

    override fun quicSocketDidWrite(socket: KLQUICSocket, streamId: Long, tag: Int?) {
        queue.dispatch {
            if (closed || this.socket !== socket) return@dispatch
            val request = requests[streamId] ?: return@dispatch
            if (request.requestBody == null) return@dispatch
            // Each completed write frees a slot and pumps the next piece; writes after the body is
            // fully queued are ignored.
            if (request.requestWritesInFlight > 0) --request.requestWritesInFlight
            pumpRequestBodyLocked(request)
        }
    }

    override fun quicSocketDidStopStreamWrite(
        socket: KLQUICSocket,
        streamId: Long,
        error: Exception?
    ) = queue.dispatch {
        if (this.socket !== socket) return@dispatch
        val request = requests[streamId] ?: return@dispatch
        // A request whose upload stays open cannot go on once the peer
        // stops reading it; any other request only drops the body still
        // to be sent while its response keeps arriving.
        if (request.keepsOpen) {
            finishRequestLocked(
                request,
                error = error
                    ?: KLHTTP3ProtocolException("HTTP/3 server takes no more of the request"),
                cancel = true
            )
            return@dispatch
        }
        // Dropping the body stops the pump, which returns once [requestBody] is null.
        request.requestBody = null
    }

    private fun parseFramesLocked(request: RequestContext): Exception? {
        val data = request.buffer
        var position = 0
        while (position < data.size) {
            // A streaming request's DATA body is delivered as it arrives;
            // only a frame's header needs waiting for.
            if (request.dataFrameRemaining > 0) {
                // Delivers whatever part of the current DATA body is buffered. For example, 60
                // bytes still owed with 25 buffered delivers 25 and leaves 35 owed.
                val chunk = minOf((data.size - position).toLong(), request.dataFrameRemaining).toInt()
                request.onBody?.onBody(data.copyOfRange(position, position + chunk))
                position += chunk
                request.dataFrameRemaining -= chunk
                continue
            }

            val (type, typeLength) = decodeVarint(data, position) ?: break
            val lengthOffset = position + typeLength
            val (length, lengthWidth) = decodeVarint(data, lengthOffset) ?: break
            val valueOffset = lengthOffset + lengthWidth

            // These are protocol errors: DATA before a final status, DATA or HEADERS after
            // trailers, and any control-only frame type.
            if (type in FRAMES_FORBIDDEN_ON_REQUEST_STREAM ||
                (type == FRAME_DATA &&
                    (request.statusCode == 0 || request.trailersReceived)) ||
                (type == FRAME_HEADERS && request.trailersReceived)
            ) {
                return KLHTTP3ProtocolException("HTTP/3 response carried a frame out of place")
            }

            // A streaming DATA body is never buffered, so its length skips the Int and frame-size
            // limits below.
            if (type == FRAME_DATA && request.streaming) {
                request.dataFrameRemaining = length
                position = valueOffset
                continue
            }

            if (length > Int.MAX_VALUE) {
                return KLHTTP3ProtocolException("HTTP/3 frame length exceeds the platform limit")
            }

            val frameLength = length.toInt()
            // An incomplete frame leaves [position] at its type byte, so the whole frame is
            // retried on the next read.
            if (frameLength > data.size - valueOffset) break
            if (frameLength > MAXIMUM_BUFFERED_FRAME_BYTES) {
                return KLHTTP3LimitException("HTTP/3 frame exceeded its supported size")
            }

            val frameStart = valueOffset
            val frameEnd = frameStart + frameLength
            position = frameEnd
            val frameData = data.copyOfRange(frameStart, frameEnd)

            when (type) {
                FRAME_HEADERS -> {
                    if (frameLength > MAXIMUM_HEADER_BYTES) {
                        return KLHTTP3LimitException("HTTP/3 response headers exceeded their limit")
                    }
                    // Each header block is decoded with a fresh decoder; the
                    // dynamic table advertised to the peer has zero capacity.
                    val resetTable = KLQPACKEncoder()
                    val fields = resetTable.decodeHeaders(frameData, request.streamId)
                    if (fields.isEmpty()) {
                        return KLHTTP3ProtocolException("HTTP/3 response contained invalid QPACK headers")
                    }
                    // Decoded header bytes count against one per-stream
                    // budget shared by interim responses, the final response
                    // and trailers.
                    val measuredBytes = fields.entries.fold(0) { total, (name, value) ->
                        total + name.toByteArray(Charsets.UTF_8).size +
                            value.toByteArray(Charsets.UTF_8).size
                    }
                    if (measuredBytes > MAXIMUM_HEADER_BYTES) {
                        return KLHTTP3LimitException("Decoded HTTP/3 headers exceeded their limit")
                    }
                    val headerBytes = request.receivedHeaderBytes
                    // The budget is shared across all header blocks. For example, 40 KiB of
                    // interim headers leave room for at most 24 KiB more.
                    if (measuredBytes > MAXIMUM_HEADER_BYTES - headerBytes) {
                        return KLHTTP3LimitException("Aggregate HTTP/3 headers exceeded their limit")
                    }
                    request.receivedHeaderBytes += measuredBytes

                    // A HEADERS frame after the final status counts as trailers. Its fields are
                    // measured but not merged into the response headers.
                    if (request.statusCode != 0) {
                        request.trailersReceived = true
                        continue
                    }

                    val statusCode = statusCodeOf(fields)
                    when {
                        // A 101 status is rejected outright. Other 1xx codes count as interim, and
                        // the ninth interim response fails the request.
                        statusCode == 0 || statusCode == 101 ->
                            return KLHTTP3ProtocolException("HTTP/3 response has an invalid :status")
                        statusCode < 200 -> {
                            request.interimResponses += 1
                            if (request.interimResponses > MAXIMUM_INTERIM_RESPONSES) {
                                return KLHTTP3ProtocolException(
                                    "HTTP/3 server sent too many interim responses"
                                )
                            }
                        }
                        else -> {
                            request.statusCode = statusCode
                            request.responseHeaders.putAll(fields)
                            if (request.streaming && !request.headDelivered) {
                                request.headDelivered = true
                                request.onHead?.onHead(
                                    statusCode,
                                    // Pseudo-fields are not passed on.
                                    fields.filterKeys { !it.startsWith(":") }
                                )
                            }
                        }
                    }
                }

                FRAME_DATA -> {
                    val maximum = request.maximumResponseBodyBytes
                    // Capping the current size keeps the subtraction non-negative. For example,
                    // with 1 MiB allowed and 1 000 000 bytes held, a frame over 48 576 bytes
                    // fails.
                    val currentSize = request.responseBody.size().coerceAtMost(maximum)
                    if (frameLength > maximum - currentSize) {
                        return KLHTTP3LimitException("HTTP/3 response body exceeded its limit")
                    }

                    request.responseBody.write(frameData)
                }

                else -> {
                    // Unknown frame types are ignored.
                }
            }
        }

        // The buffer is rebuilt only when something was consumed; otherwise it is kept as is.
        if (position > 0) {
            request.buffer = data.copyOfRange(position, data.size)
        }
        return null
    }

    private fun peerStreamEndedLocked(streamId: Long) {
        val stream = peerStreams.remove(streamId) ?: return
        when (stream.type) {
            // Losing the peer's control or QPACK stream stops new requests on this connection.
            STREAM_TYPE_CONTROL.toLong(), STREAM_TYPE_QPACK_ENCODER.toLong(), STREAM_TYPE_QPACK_DECODER.toLong() ->
                // Losing a peer control or QPACK stream ends new requests on
                // this connection.
                stopTakingRequestsLocked()
            else -> Unit
        }
    }

    private fun didReceivePeerStreamDataLocked(data: ByteArray, streamId: Long) {
        val stream = peerStreams.getOrPut(streamId) { PeerStream() }
        // A type of -1 means the type prefix has not arrived, and 0 is the control stream. Any
        // other type has its data dropped from then on.
        if (stream.type <= 0L) {
            stream.buffer += data
            if (stream.type < 0L) {
                // The stream type is a varint and may arrive split across reads; bytes stay
                // buffered until it decodes.
                val identifier = decodeVarint(stream.buffer, 0) ?: return
                stream.type = identifier.first
                if (stream.type == STREAM_TYPE_PUSH.toLong()) {
                    closeConnectionLocked(KLHTTP3ProtocolException(
                        "HTTP/3 server pushed uninvited"
                    ))
                    return
                }
                if (stream.type != STREAM_TYPE_CONTROL.toLong()) {
                    // Other unidirectional stream types are ignored.
                    stream.buffer = ByteArray(0)
                    return
                }
                // Strips the type prefix so frame parsing starts at the first frame.
                stream.buffer = stream.buffer.copyOfRange(identifier.second, stream.buffer.size)
            }
            parseControlFramesLocked(stream)
        }
    }

    private fun parseControlFramesLocked(stream: PeerStream) {
        var position = 0
        while (position < stream.buffer.size) {
            if (stream.skipping > 0L) {
                val chunk = minOf((stream.buffer.size - position).toLong(), stream.skipping)
                position += chunk.toInt()
                stream.skipping -= chunk
                continue
            }
            val (type, typeLength) = decodeVarint(stream.buffer, position) ?: break
            val (length, lengthLength) = decodeVarint(stream.buffer, position + typeLength) ?: break
            val dataStart = position + typeLength + lengthLength
            // The first control frame must be SETTINGS. After it, SETTINGS, DATA or HEADERS close
            // the connection.
            if (!stream.settingsReceived) {
                if (type != FRAME_SETTINGS) {
                    closeConnectionLocked(KLHTTP3ProtocolException(
                        "HTTP/3 control stream did not begin with SETTINGS"
                    ))
                    return
                }
                stream.settingsReceived = true
            } else if (type == FRAME_SETTINGS ||
                type == FRAME_DATA ||
                type == FRAME_HEADERS
            ) {
                closeConnectionLocked(KLHTTP3ProtocolException(
                    "HTTP/3 control stream carried a frame it cannot"
                ))
                return
            }
            if (type != FRAME_GOAWAY) {
                // Frames other than GOAWAY are skipped without buffering
                // their payload.
                stream.skipping = length
                position = dataStart
                continue
            }
            // The GOAWAY length is bounded before waiting for its payload, so a huge declared
            // length cannot make the buffer grow without limit.
            if (length > MAXIMUM_CONTROL_FRAME_BYTES) {
                closeConnectionLocked(KLHTTP3ProtocolException("HTTP/3 GOAWAY is not a stream id"))
                return
            }
            if (stream.buffer.size - dataStart < length) break
            val valueBytes = decodeVarint(stream.buffer, dataStart)
            // The payload must be exactly one varint and nothing more.
            if (valueBytes == null || valueBytes.second.toLong() != length) {
                closeConnectionLocked(KLHTTP3ProtocolException(
                    "HTTP/3 GOAWAY is not a stream id"
                ))
                return
            }
            // The toInt conversion is safe: length is at most MAXIMUM_CONTROL_FRAME_BYTES.
            position = dataStart + length.toInt()
            didReceiveGoAwayLocked(valueBytes.first)
            // A GOAWAY may retire the connection, which clears [peerStreams]. Parsing stops
            // because this stream is no longer tracked.
            if (socket == null) return
        }
        if (position > 0) {
            stream.buffer = stream.buffer.copyOfRange(position, stream.buffer.size)
        }
    }

    private fun closeConnectionLocked(error: Exception) {
        val socket = socket ?: return
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[HTTP3] $host:$port: ${error.message}" },
                level
            )
        }
        failConnectionLocked(socket, error)
    }

    /**
     * Streams a request body one fixed piece at a time, with at most
     * [BODY_PIECES_IN_FLIGHT] writes outstanding. Runs on [queue]; each
     * write completion re-enters this pump. The final piece ends the
     * request's send side.
     */
    private fun pumpRequestBodyLocked(context: RequestContext) {
        val socket = socket ?: return
        // Keeps at most four writes outstanding. For a 200 KiB body, the preamble takes one slot,
        // so pieces of 64, 64 and 64 KiB go first. The final 8 KiB with FIN goes when a write
        // completes.
        while (context.requestWritesInFlight < BODY_PIECES_IN_FLIGHT) {
            val body = context.requestBody ?: return
            val end = minOf(context.requestBodyOffset + BODY_PIECE_BYTES, body.size)
            val piece = body.copyOfRange(context.requestBodyOffset, end)
            context.requestBodyOffset = end
            context.requestWritesInFlight += 1
            // Only the last piece closes the send side. Bodies reach here non-empty, because
            // openStream drops empty ones.
            if (end == body.size) {
                context.requestBody = null
                socket.writeDataAndClose(piece, context.streamId, -1)
            } else {
                socket.writeData(piece, context.streamId, -1)
            }
        }
    }

    /**
     * For example, a 10-byte HEADERS block is framed as 01 0A followed by the block.
     */
    private fun frame(type: Long, payload: ByteArray) =
        encodeVarint(type) + encodeVarint(payload.size.toLong()) + payload

    override fun cancelStream(streamId: Long) = queue.dispatch {
        // Cancelling resets the stream and reports a null error through [onClose] or the
        // completion.
        requests[streamId]?.let { finishRequestLocked(it, error = null, cancel = true) }
    }

    override fun close() = disconnect()

    companion object {
        const val FRAME_DATA = 0L
        const val FRAME_HEADERS = 1L
        const val FRAME_SETTINGS = 4L
        const val FRAME_GOAWAY = 7L

        const val ERROR_NO_ERROR = 0x100L
        const val ERROR_REQUEST_REJECTED = 0x10BL
        const val ERROR_VERSION_FALLBACK = 0x110L
        const val ERROR_REQUEST_CANCELLED = 0x10CL

        const val STREAM_TYPE_CONTROL = 0
        const val STREAM_TYPE_PUSH = 1
        const val STREAM_TYPE_QPACK_ENCODER = 2
        const val STREAM_TYPE_QPACK_DECODER = 3

        /** SETTINGS identifiers, both advertised with the value 0. */
        const val SETTINGS_QPACK_MAX_TABLE_CAPACITY = 1L
        const val SETTINGS_QPACK_BLOCKED_STREAMS = 7L

        /** Deadline for each buffered request. */
        private const val REQUEST_TIMEOUT_MILLIS = 10_000L
        private const val MAXIMUM_HEADER_BYTES = 64 * 1024
        private const val MAXIMUM_CONTROL_FRAME_BYTES = 16 * 1024
        private const val MAXIMUM_INTERIM_RESPONSES = 8
        private const val MAXIMUM_REQUEST_BODY_BYTES = 1024 * 1024
        const val MAXIMUM_RESPONSE_BODY_BYTES = 1024 * 1024
        private const val MAXIMUM_RESPONSE_FRAME_OVERHEAD_BYTES = 64 * 1024
        private const val MAXIMUM_BUFFERED_FRAME_BYTES = 1_114_144
        private const val MAXIMUM_SINGLE_REQUEST_BYTES =
            MAXIMUM_HEADER_BYTES + MAXIMUM_REQUEST_BODY_BYTES
        private val MAXIMUM_CONCURRENT_REQUESTS =
            if (isAndroidRuntime()) 16 else 64
        private val MAXIMUM_ADMITTED_REQUEST_BYTES =
            if (isAndroidRuntime()) 8 * 1024 * 1024 else 32 * 1024 * 1024
        private val MAXIMUM_BUFFERED_RESPONSE_BYTES =
            if (isAndroidRuntime()) 8 * 1024 * 1024 else 32 * 1024 * 1024
        private val MAXIMUM_CONNECT_WAITERS =
            if (isAndroidRuntime()) 64 else 256

        /**
         * Request bodies are written in pieces of this size, at most
         * [BODY_PIECES_IN_FLIGHT] at a time, so the pump streams instead of
         * buffering.
         */
        const val BODY_PIECE_BYTES = 64 * 1024
        const val BODY_PIECES_IN_FLIGHT = 4

        /** A consumer-paced stream's outstanding read requests — a little
        ahead (so the source rarely idles) but bounded, so a consumer
        that stops draining stalls its source instead of buffering. */
        const val PACED_READS_AHEAD = 4

        /** Frame types that are not allowed on a request stream. */
        private val FRAMES_FORBIDDEN_ON_REQUEST_STREAM = setOf(
            2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 13L)

        private fun isAndroidRuntime(): Boolean {
            val runtime = System.getProperty("java.runtime.name").orEmpty().lowercase()
            val vm = System.getProperty("java.vm.name").orEmpty().lowercase()
            // The runtime counts as Android when either property names it, or the VM name contains
            // "dalvik" or "art".
            return runtime.contains("android") || vm.contains("dalvik") || vm.contains("art")
        }

        /** The response's `:status` as a three-digit code of at least 100,
        or 0 when it is missing or malformed. */
        private fun statusCodeOf(fields: Map<String, String>): Int {
            // For example, "204" gives 204, while "20", "2x4" and "099" give 0.
            val status = fields[":status"] ?: return 0
            if (status.length != 3) return 0
            if (!status.all { it in '0'..'9' }) return 0
            return status.toInt().takeIf { it >= 100 } ?: 0
        }

        /** Reads one QUIC variable-length integer prefix; null while incomplete. */
        fun decodeVarint(data: ByteArray, offset: Int): Pair<Long, Int>? {
            // Reads one QUIC varint; null when the offset is past the end, so callers stop parsing
            // and wait for more bytes.
            if (offset !in data.indices) return null
            val first = data[offset].toInt() and 0xFF
            // The two top bits of the first byte select a width of 1, 2, 4 or 8 bytes. For
            // example, 0x40 0x25 has top bits 01, so the width is 2 and the value is 0x25 = 37.
            val length = 1 shl (first ushr 6)
            // A prefix cut off by the end of the buffer returns null instead of reading past it.
            // For example, a two-byte prefix starting on the last byte is incomplete.
            if (length > data.size - offset) return null
            var value = (first and 0x3F).toLong()
            for (index in 1 until length) {
                value = (value shl 8) or (data[offset + index].toLong() and 0xFF)
            }
            return value to length
        }

        /** A SETTINGS frame advertising a zero-capacity QPACK table and no
        blocked streams. */
        fun encodeSettingsFrame(): ByteArray {
            val settings = encodeVarint(SETTINGS_QPACK_MAX_TABLE_CAPACITY) +
                encodeVarint(0L) +
                encodeVarint(SETTINGS_QPACK_BLOCKED_STREAMS) +
                encodeVarint(0L)
            // The frame is six bytes: 04 04 01 00 07 00, since each identifier and value fits in
            // one varint byte.
            return encodeVarint(FRAME_SETTINGS) + encodeVarint(settings.size.toLong()) + settings
        }

        /** The QUIC varint encoding, shared with the Hysteria 2 protocol. */
        fun encodeVarint(value: Long): ByteArray =
            KLHysteria2Protocol.varint(value)
    }
}
