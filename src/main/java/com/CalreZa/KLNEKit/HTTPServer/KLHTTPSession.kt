/*
 * Serves one HTTP/1.1 request per TCP connection. It reads the header up to the blank line and
 * accepts a body framed by Content-Length or chunked coding, reading it in bounded slices whose
 * bytes are first reserved against a shared resource budget. The finished request runs as a
 * handler task on that budget's executor. Every response closes the connection: either one
 * Content-Length response, optionally gzipped, or a chunked stream through beginStream,
 * writeStreamChunk and endStream. The readState field, guarded by stateLock, picks the parser for
 * each socket read, and generation counters make stale timers and late handler replies do nothing.
 */
package com.CalreZa.KLNEKit.HTTPServer

import com.CalreZa.KLNEKit.Network.HTTPContentCoding
import com.CalreZa.KLNEKit.Network.HTTPTransferCoding
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPOutputStream

/**
 * Timeouts are given in seconds. A value of zero or less turns off the header or body read timeout
 * or the handler response timeout. onClosed runs at most once, whichever side closes the
 * connection.
 */
class KLHTTPSession internal constructor(
    private val socket: KLTCPBaseSocket,
    private val maxRequestHeaderSize: Int = DEFAULT_MAX_REQUEST_HEADER_SIZE,
    private val maxRequestBodySize: Int = DEFAULT_MAX_REQUEST_BODY_SIZE,
    private val headerReadTimeout: Double = DEFAULT_HEADER_READ_TIMEOUT_SECONDS,
    private val bodyReadTimeout: Double = DEFAULT_BODY_READ_TIMEOUT_SECONDS,
    private val handlerResponseTimeout: Double = DEFAULT_HANDLER_RESPONSE_TIMEOUT_SECONDS,
    private val resourceBudget: KLHTTPServerResourceBudget = fallbackResourceBudget,
    private val onClosed: ((KLHTTPSession) -> Unit)? = null
) : KLTCPSocketDelegate {

    @Volatile
    var delegate: KLHTTPServerDelegate? = null

    /**
     * Makes open run only once per session.
     */
    private val opened = AtomicBoolean(false)
    /**
     * Set by the first close or socket-close callback, which then runs cleanup exactly once.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Makes onClosed fire once, even when both close and tcpSocketDidClose reach notifyClosed.
     */
    private val closeNotified = AtomicBoolean(false)
    /**
     * Guards read state, byte reservations, the handler claim and drain fields. Read-timeout
     * fields use timeoutLock instead, so timers never need stateLock.
     */
    private val stateLock = Any()
    private val timeoutLock = Any()

    private var readState = RequestReadState.HEADER
    private var currentHeader: KLHTTPHeader? = null
    private var fixedBody: ByteArray? = null
    /**
     * fixedBodyLength is also set when a request is rejected, so respondAndDrain can work out how
     * many unread body bytes to swallow.
     */
    private var fixedBodyOffset = 0
    private var fixedBodyLength = 0
    private var chunkedBody = ByteArrayOutputStream()
    /**
     * Bytes still expected in the current chunk.
     */
    private var chunkRemaining = 0L
    /**
     * Body bytes read so far across all chunks, checked against maxRequestBodySize.
     */
    private var requestBodyBytes = 0
    /**
     * Each of these four counters holds bytes already reserved from resourceBudget. They must be
     * released by releaseRequestReservations or handed to beginHandler in dispatchRequest, and
     * never both.
     */
    private var headerReservedBytes = 0L
    private var requestMetadataReservedBytes = 0L
    private var bodyReservedBytes = 0L
    private var pendingBodyReadReservedBytes = 0L
    private var readTimeoutFuture: ScheduledFuture<*>? = null
    private var readTimeoutStage: ReadTimeoutStage? = null
    /**
     * Generations come from nextGeneration, which never returns 0, so dispatchRequest can use 0 to
     * mean "handler not registered".
     */
    private var readTimeoutGeneration = 0L
    private var handlerResponseGeneration = 0L
    private var handlerResponsePending = false
    /**
     * Written on the socket read path, but read by buildHttpResponse on whatever thread the
     * handler responds from.
     */
    @Volatile
    private var gzipResponse = false
    private var requestBodyComplete = false
    /**
     * Only the first terminal response or stream start may set this; every later attempt returns
     * false.
     */
    private var responseSent = false
    private var responseWriteDone = false
    private var draining = false
    private var drainRemaining = 0L
    private var drainComplete = false
    private var drainFuture: ScheduledFuture<*>? = null
    /**
     * The handler's reservation, invocation and task are kept together, so whoever claims the
     * response can settle or cancel them.
     */
    private var handlerReservation: KLHTTPHandlerWorkReservation? = null
    private var handlerInvocation: KLHTTPHandlerInvocation? = null
    private var handlerTask: FutureTask<Unit>? = null
    private var streaming = false
    private var streamEnded = false

    /**
     * The delegate is set before any read is issued, and the worst-case header size is reserved
     * before reading. If the budget refuses, the connection closes without reading.
     */
    fun open() {
        if (closed.get() || !opened.compareAndSet(false, true)) return
        socket.preserveWriteOnReadEOF = true
        socket.delegate = this
        if (!reserveHeaderRead()) {
            close()
            return
        }
        armReadTimeout(ReadTimeoutStage.HEADER)
        // Reads until the double CRLF. The limit is raised to at least the separator length, so a
        // configured maximum of 2 still allows a read of 4 bytes.
        socket.read(
            KLNetworkUtils.HTTPDataDoubleCRLF,
            maxOf(maxRequestHeaderSize, KLNetworkUtils.HTTPDataDoubleCRLF.size)
        )
    }

    /**
     * A second call, or a call after close, writes nothing, because sendTerminalResponse refuses
     * once responseSent is set.
     */
    fun respond(data: ByteArray) {
        sendTerminalResponse(data, drainLimit = null, preserveHandlerBudget = false)
    }

    fun respondHTTP(statusCode: Int, statusText: String, headers: List<Pair<String, String>>, body: ByteArray) {
        respondHttp(statusCode, statusText, headers, body)
    }

    /**
     * The status text comes from httpStatusText, so a code it does not list, such as 201, is sent
     * as "201 OK".
     */
    fun respondJSON(json: String, statusCode: Int = 200) {
        respondHttp(statusCode, httpStatusText(statusCode), listOf(Pair("Content-Type", "application/json; charset=utf-8")), json.toByteArray(Charsets.UTF_8))
    }

    fun respondError(statusCode: Int, message: String) {
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Error $statusCode</title>" +
            "<style>body{font-family:-apple-system,sans-serif;margin:40px;color:#333}h1{color:#d32f2f}" +
            "p{background:#f5f5f5;padding:16px;border-radius:8px}</style></head><body>" +
            "<h1>Error $statusCode</h1><p>$message</p></body></html>"
        respondHttp(
            statusCode,
            httpStatusText(statusCode),
            listOf(Pair("Content-Type", "text/html; charset=utf-8")),
            html.toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * The whole file is read into memory. A missing path or a directory gets a 404 with an empty
     * body.
     */
    fun respondFile(filePath: String, mimeType: String? = null) {
        val file = File(filePath)
        if (!file.exists() || !file.isFile) {
            respondHttp(404, "Not Found", emptyList(), byteArrayOf())
            return
        }
        val contentType = mimeType ?: KLMimeType.mimeTypeForPath(filePath)
        val body = file.readBytes()
        respondHttp(200, "OK", listOf(Pair("Content-Type", contentType)), body)
    }

    private fun respondHttp(statusCode: Int, statusText: String, headers: List<Pair<String, String>>, body: ByteArray) {
        respond(buildHttpResponse(statusCode, statusText, headers, body))
    }

    /**
     * Gzip applies only when allowGzip is true, the client accepted gzip and the body is
     * non-empty. Content-Length is taken from the body after compression. Caller headers are
     * appended as given, between Server and the generated Content-Encoding, Content-Length and
     * Connection: close.
     */
    private fun buildHttpResponse(
        statusCode: Int,
        statusText: String,
        headers: List<Pair<String, String>>,
        body: ByteArray,
        allowGzip: Boolean = true
    ): ByteArray {
        var responseBody = body
        val useGzip = allowGzip && gzipResponse && responseBody.isNotEmpty()
        if (useGzip) {
            responseBody = gzip(responseBody)
        }

        val finalHeaders = mutableListOf<Pair<String, String>>()
        finalHeaders.add(Pair("Server", "KLNEKit"))
        finalHeaders.addAll(headers)
        if (useGzip) {
            finalHeaders.add(Pair("Content-Encoding", "gzip"))
        }
        finalHeaders.add(Pair("Content-Length", responseBody.size.toString()))
        finalHeaders.add(Pair("Connection", "close"))

        val sb = StringBuilder()
        sb.append("HTTP/1.1 $statusCode $statusText\r\n")
        finalHeaders.forEach { (key, value) ->
            sb.append("$key: $value\r\n")
        }
        sb.append("\r\n")
        return sb.toString().toByteArray(Charsets.UTF_8) + responseBody
    }

    private fun gzip(data: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        // Closing the stream through use writes the gzip trailer before the bytes are taken.
        GZIPOutputStream(output).use { it.write(data) }
        return output.toByteArray()
    }

    private fun httpStatusText(statusCode: Int): String {
        return when (statusCode) {
            200 -> "OK"
            400 -> "Bad Request"
            403 -> "Forbidden"
            404 -> "Not Found"
            413 -> "Payload Too Large"
            500 -> "Internal Server Error"
            502 -> "Bad Gateway"
            503 -> "Service Unavailable"
            504 -> "Gateway Timeout"
            else -> "OK"
        }
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
    }

    /**
     * The state is read under the lock, but the parser runs outside it. Data arriving while
     * handling, responding or closed is dropped.
     */
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        if (closed.get()) return
        when (synchronized(stateLock) { readState }) {
            RequestReadState.HEADER -> handleHeader(data)
            RequestReadState.FIXED_BODY -> handleFixedBody(data)
            RequestReadState.CHUNK_SIZE -> handleChunkSize(data)
            RequestReadState.CHUNK_DATA -> handleChunkData(data)
            RequestReadState.CHUNK_DATA_CRLF -> handleChunkDataCRLF(data)
            RequestReadState.CHUNK_TRAILER -> handleChunkTrailer(data)
            RequestReadState.DRAINING -> handleDrainData(data)
            RequestReadState.HANDLING,
            RequestReadState.RESPONDING,
            RequestReadState.CLOSED -> Unit
        }
    }

    /**
     * When the terminal response finishes writing, the connection closes unless a drain is still
     * running; handleDrainData closes it later. Completed stream header and chunk writes need no
     * action, and the final chunk closes the connection.
     */
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, written: Int, tag: Int?) {
        if (closed.get()) return
        if (tag == RESPONSE_WRITE_TAG) {
            val shouldClose = synchronized(stateLock) {
                responseWriteDone = true
                !(draining && !drainComplete)
            }
            if (shouldClose) {
                close()
            }
            return
        }
        if (tag == STREAM_FINAL_TAG) {
            close()
        }
    }

    /**
     * Cleanup runs only if this callback wins the closed flag over close. The onClosed notice is
     * still attempted, since close may have set the flag without notifying yet.
     */
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        if (closed.compareAndSet(false, true)) {
            cleanupSessionState()
        }
        notifyClosed()
    }

    /**
     * The peer stopped sending. During a drain, the connection closes only if the response is
     * already written; otherwise the write callback closes it. While a handler runs or a response
     * is in flight, the socket stays open so the reply can go out. A request cut off mid-read
     * closes at once.
     */
    override fun tcpSocketDidCloseReadStream(socket: KLTCPBaseSocket) {
        val shouldClose = synchronized(stateLock) {
            when (readState) {
                RequestReadState.DRAINING -> {
                    drainComplete = true
                    drainFuture?.cancel(false)
                    drainFuture = null
                    responseWriteDone
                }
                RequestReadState.HANDLING,
                RequestReadState.RESPONDING,
                RequestReadState.CLOSED -> false
                else -> true
            }
        }
        if (shouldClose) {
            close()
        }
    }

    /**
     * The request is rejected by closing without a response in these cases: an empty method; both
     * Content-Length and chunked; any transfer coding other than chunked; or a method outside
     * bodylessMethods that has neither framing. For example, a POST without Content-Length is
     * dropped, while a GET with Content-Length: 5 reads a 5-byte body.
     */
    private fun handleHeader(data: ByteArray) {
        val separator = KLNetworkUtils.HTTPDataDoubleCRLF
        if (
            data.size > maxRequestHeaderSize ||
            data.size < separator.size ||
            !data.copyOfRange(data.size - separator.size, data.size).contentEquals(separator)
        ) {
            close()
            return
        }

        val header = runCatching {
            KLHTTPHeader(data.copyOfRange(0, data.size - separator.size), false)
        }.getOrElse {
            close()
            return
        }
        val method = header.method?.uppercase()
        val contentLength = parseContentLength(header)
        // parseContentLength returns null both when the header is absent and when it is invalid. A
        // header that is present but yields null means it was invalid or conflicting.
        if (contentLength == null && header.headersFor("Content-Length") != null) {
            close()
            return
        }
        val transferCoding = header.getTransferCoding()
        if (
            method.isNullOrEmpty() ||
            (contentLength != null && transferCoding == HTTPTransferCoding.Chunked) ||
            (transferCoding != HTTPTransferCoding.Empty && transferCoding != HTTPTransferCoding.Chunked) ||
            (contentLength == null && transferCoding != HTTPTransferCoding.Chunked && method !in bodylessMethods)
        ) {
            close()
            return
        }
        // Runs only after validation, so a rejected header keeps its full reservation until close
        // releases it.
        retainParsedHeaderBytes(data.size)
        currentHeader = header
        gzipResponse = header.acceptContentCoding(HTTPContentCoding.GZIP)

        // Only a Content-Length request can reach this branch, because chunked requests are
        // checked per chunk in handleChunkSize.
        if (contentLength != null && contentLength > maxRequestBodySize) {
            fixedBodyLength = contentLength
            respondPayloadTooLarge(drainImmediately = false)
            return
        }

        when (transferCoding) {
            HTTPTransferCoding.Chunked -> {
                armReadTimeout(ReadTimeoutStage.BODY)
                requestNextChunkSize()
            }
            else -> {
                val bodyLength = contentLength ?: 0
                if (bodyLength == 0) {
                    requestBodyComplete = true
                    dispatchRequest(header, null)
                } else {
                    // The whole declared body is reserved before the buffer is allocated. If the
                    // budget refuses, the client gets a 503 and the body is drained.
                    if (!resourceBudget.reserveResidentBytes(bodyLength.toLong())) {
                        fixedBodyLength = bodyLength
                        respondRequestCapacityExceeded(drainImmediately = false)
                        return
                    }
                    bodyReservedBytes += bodyLength.toLong()
                    fixedBodyLength = bodyLength
                    // runCatching also catches an allocation failure for a large body. The
                    // reservation is then released and the connection closed.
                    val body = runCatching { ByteArray(bodyLength) }.getOrElse {
                        releaseRequestReservations()
                        close()
                        return
                    }
                    fixedBody = body
                    synchronized(stateLock) {
                        readState = RequestReadState.FIXED_BODY
                    }
                    armReadTimeout(ReadTimeoutStage.BODY)
                    requestNextFixedBodyRead()
                }
            }
        }
    }

    private fun handleFixedBody(data: ByteArray) {
        val body = fixedBody
        // The test is written as offset > length - size so it cannot overflow. For a length of 10,
        // an offset of 8 and a 3-byte read, 8 > 7, so the connection closes.
        if (body == null || data.isEmpty() || fixedBodyOffset > fixedBodyLength - data.size) {
            close()
            return
        }
        data.copyInto(body, destinationOffset = fixedBodyOffset)
        fixedBodyOffset += data.size
        requestBodyBytes += data.size
        if (fixedBodyOffset < fixedBodyLength) {
            requestNextFixedBodyRead()
        } else {
            requestBodyComplete = true
            val header = currentHeader
            if (header == null) {
                close()
                return
            }
            // The buffer field is cleared before dispatch, so cleanup does not keep the body the
            // handler now owns.
            fixedBody = null
            dispatchRequest(header, body)
        }
    }

    private fun handleChunkSize(data: ByteArray) {
        if (
            data.size < CRLF.size ||
            !data.copyOfRange(data.size - CRLF.size, data.size).contentEquals(CRLF)
        ) {
            close()
            return
        }
        // Chunk extensions after ';' are dropped. For example, "1a;x=y" parses as hex 1a, which is
        // 26 bytes.
        val line = String(data.copyOfRange(0, data.size - CRLF.size), Charsets.US_ASCII).substringBefore(';').trim()
        val size = line.toLongOrNull(16) ?: run {
            close()
            return
        }
        // toLongOrNull accepts a leading '-', so a line such as "-5" parses and must be rejected
        // here.
        if (size < 0) {
            close()
            return
        }
        if (size == 0L) {
            synchronized(stateLock) {
                readState = RequestReadState.CHUNK_TRAILER
            }
            socket.read(CRLF, CHUNK_METADATA_LINE_LIMIT)
            return
        }
        // The check is cumulative across chunks. With 10 bytes of budget left and a chunk of 0x20,
        // 32 > 10 gives a 413, and chunkRemaining keeps the size for draining.
        if (size > maxRequestBodySize - requestBodyBytes) {
            chunkRemaining = size
            respondPayloadTooLarge(drainImmediately = false)
            return
        }
        chunkRemaining = size
        requestNextChunkDataRead()
    }

    /**
     * This takes over the reservation made for this read. Bytes actually received move into
     * bodyReservedBytes and the rest is released at once. For example, with 65536 reserved and
     * 1000 bytes read, 1000 are kept and 64536 released.
     */
    private fun handleChunkData(data: ByteArray) {
        val reserved = synchronized(stateLock) {
            pendingBodyReadReservedBytes.also { pendingBodyReadReservedBytes = 0L }
        }
        if (
            data.isEmpty() ||
            data.size.toLong() > reserved ||
            data.size > chunkRemaining
        ) {
            resourceBudget.releaseResidentBytes(reserved)
            close()
            return
        }
        bodyReservedBytes += data.size.toLong()
        resourceBudget.releaseResidentBytes(reserved - data.size)
        chunkedBody.write(data)
        requestBodyBytes += data.size
        chunkRemaining -= data.size
        if (chunkRemaining > 0L) {
            requestNextChunkDataRead()
        } else {
            synchronized(stateLock) {
                readState = RequestReadState.CHUNK_DATA_CRLF
            }
            // After the chunk data, exactly the 2 CRLF bytes must follow.
            socket.read(CRLF.size.toLong())
        }
    }

    private fun handleChunkDataCRLF(data: ByteArray) {
        if (!data.contentEquals(CRLF)) {
            close()
            return
        }
        requestNextChunkSize()
    }

    /**
     * Trailer lines are read and discarded one at a time until the empty line that ends the body.
     */
    private fun handleChunkTrailer(data: ByteArray) {
        if (
            data.size < CRLF.size ||
            !data.copyOfRange(data.size - CRLF.size, data.size).contentEquals(CRLF)
        ) {
            close()
            return
        }
        if (data.size > CRLF.size) {
            socket.read(CRLF, CHUNK_METADATA_LINE_LIMIT)
            return
        }
        requestBodyComplete = true
        val header = currentHeader
        if (header == null) {
            close()
            return
        }
        // An empty chunked body is passed to the handler as null, the same as Content-Length: 0.
        val body = chunkedBody.toByteArray().takeIf { it.isNotEmpty() }
        chunkedBody = ByteArrayOutputStream()
        dispatchRequest(header, body)
    }

    private fun respondPayloadTooLarge(drainImmediately: Boolean) {
        respondAndDrain(
            statusCode = 413,
            statusText = "Payload Too Large",
            body = """{"error":"payload_too_large","message":"request body exceeds limit"}""",
            drainImmediately = drainImmediately
        )
    }

    private fun respondRequestCapacityExceeded(drainImmediately: Boolean) {
        respondAndDrain(
            statusCode = 503,
            statusText = "Service Unavailable",
            body = """{"error":"request_capacity_exceeded","message":"server request budget is exhausted"}""",
            drainImmediately = drainImmediately
        )
    }

    /**
     * This sets how many request bytes to swallow before closing. A chunked body has no known
     * length, so it is capped at MAX_DRAIN_BYTES. A fixed body drains its unread part, capped at
     * the same limit: 10 MiB declared with nothing read drains 10 MiB, while 50 MiB drains 32 MiB.
     * Reservations and buffers are released before the response is written.
     */
    private fun respondAndDrain(
        statusCode: Int,
        statusText: String,
        body: String,
        drainImmediately: Boolean
    ) {
        invalidateReadTimeout()
        // When set, the request body has already been read, so nothing is left to drain.
        val remaining = if (drainImmediately) {
            0L
        } else if (currentHeader?.getTransferCoding() == HTTPTransferCoding.Chunked) {
            MAX_DRAIN_BYTES
        } else if (fixedBodyLength > 0) {
            (fixedBodyLength.toLong() - requestBodyBytes.toLong()).coerceIn(0L, MAX_DRAIN_BYTES)
        } else {
            0L
        }
        releaseRequestReservations()
        fixedBody = null
        chunkedBody = ByteArrayOutputStream()
        currentHeader = null
        sendTerminalResponse(buildHttpResponse(statusCode, statusText, listOf(Pair("Content-Type", "application/json")), body.toByteArray(Charsets.UTF_8)), remaining, preserveHandlerBudget = false)
    }

    /**
     * The request's reserved bytes are moved out under the lock and handed to beginHandler, so
     * they are either owned by the handler reservation or released here. If beginHandler refuses,
     * the bytes are released and a 503 goes out without a drain, since the body is already read.
     */
    private fun dispatchRequest(header: KLHTTPHeader, body: ByteArray?) {
        synchronized(stateLock) {
            readState = RequestReadState.HANDLING
        }
        invalidateReadTimeout()
        currentHeader = null
        val totalResidentBytes = synchronized(stateLock) {
            val total = requestMetadataReservedBytes + bodyReservedBytes
            requestMetadataReservedBytes = 0L
            bodyReservedBytes = 0L
            total
        }
        val reservation = resourceBudget.beginHandler(totalResidentBytes)
        if (reservation == null) {
            resourceBudget.releaseResidentBytes(totalResidentBytes)
            respondRequestCapacityExceeded(drainImmediately = true)
            return
        }
        val invocation = KLHTTPHandlerInvocation(this, reservation, header, body)
        val handlerTask = FutureTask<Unit> { invocation.run() }
        // A generation of 0 means the session closed or was answered while setting up. The new
        // reservation is then settled and the task never runs.
        val generation = synchronized(stateLock) {
            if (closed.get() || responseSent) {
                0L
            } else {
                handlerResponseGeneration = nextGeneration(handlerResponseGeneration)
                handlerResponsePending = true
                handlerReservation = reservation
                handlerInvocation = invocation
                this.handlerTask = handlerTask
                handlerResponseGeneration
            }
        }
        if (generation == 0L) {
            if (reservation.settleResponse(false)) {
                invocation.cancelBeforeStart()
                handlerTask.cancel(false)
            }
            return
        }
        // This timer is never cancelled. Once any response is sent, the generation moves on and
        // the timer's sendTerminalResponse call is refused.
        if (handlerResponseTimeout > 0.0) {
            val delayMs = (handlerResponseTimeout * 1000.0).toLong().coerceAtLeast(1L)
            val timeoutTask = Runnable { handleHandlerResponseTimeout(generation, reservation) }
            TIMEOUT_EXECUTOR.schedule(timeoutTask, delayMs, TimeUnit.MILLISECONDS)
        }
        // If the executor rejects the task, the handler claim is undone without preserving budget
        // and a 503 is sent.
        if (!resourceBudget.execute(handlerTask)) {
            invalidateHandlerResponse(generation, preserveBudget = false)
            respondRequestCapacityExceeded(drainImmediately = true)
        }
    }

    /**
     * Reserves the largest possible header, 65536 bytes by default, before any byte arrives.
     */
    private fun reserveHeaderRead(): Boolean {
        val maximum = maxOf(maxRequestHeaderSize, KLNetworkUtils.HTTPDataDoubleCRLF.size).toLong()
        if (!resourceBudget.reserveResidentBytes(maximum)) return false
        synchronized(stateLock) {
            headerReservedBytes = maximum
        }
        return true
    }

    /**
     * Keeps the header's actual size plus REQUEST_METADATA_OVERHEAD, capped at the original
     * reservation, and releases the rest. For example, a 500-byte header with 65536 reserved keeps
     * 1524 and releases 64012.
     */
    private fun retainParsedHeaderBytes(requestBytes: Int) {
        val toRelease = synchronized(stateLock) {
            val requestReservation = minOf(
                headerReservedBytes,
                requestBytes.toLong() + REQUEST_METADATA_OVERHEAD
            )
            val toRelease = headerReservedBytes - requestReservation
            headerReservedBytes = 0L
            requestMetadataReservedBytes += requestReservation
            toRelease
        }
        resourceBudget.releaseResidentBytes(toRelease)
    }

    /**
     * The counters are zeroed under the lock, so a repeated call releases nothing twice.
     */
    private fun releaseRequestReservations() {
        val total = synchronized(stateLock) {
            val total = headerReservedBytes + requestMetadataReservedBytes +
                bodyReservedBytes + pendingBodyReadReservedBytes
            headerReservedBytes = 0L
            requestMetadataReservedBytes = 0L
            bodyReservedBytes = 0L
            pendingBodyReadReservedBytes = 0L
            total
        }
        resourceBudget.releaseResidentBytes(total)
    }

    private fun requestNextChunkSize() {
        synchronized(stateLock) {
            readState = RequestReadState.CHUNK_SIZE
        }
        socket.read(CRLF, CHUNK_METADATA_LINE_LIMIT)
    }

    /**
     * Reads at most 64 KiB at a time. A 100000-byte body is read as 65536 bytes, then 34464.
     */
    private fun requestNextFixedBodyRead() {
        val remaining = fixedBodyLength - fixedBodyOffset
        if (remaining <= 0) return
        socket.read(minOf(remaining, REQUEST_READ_CHUNK_SIZE).toLong())
    }

    /**
     * Each read of chunk data reserves its byte count before the read is issued. That pending
     * reservation is settled in handleChunkData, or released on close.
     */
    private fun requestNextChunkDataRead() {
        val remaining = minOf(chunkRemaining, REQUEST_READ_CHUNK_SIZE.toLong()).toInt()
        if (remaining <= 0) {
            synchronized(stateLock) {
                readState = RequestReadState.CHUNK_DATA_CRLF
            }
            socket.read(CRLF.size.toLong())
            return
        }
        val reservedByteCount = remaining.toLong()
        if (!resourceBudget.reserveResidentBytes(reservedByteCount)) {
            respondRequestCapacityExceeded(drainImmediately = false)
            return
        }
        synchronized(stateLock) {
            pendingBodyReadReservedBytes = reservedByteCount
            readState = RequestReadState.CHUNK_DATA
        }
        socket.read(reservedByteCount)
    }

    /**
     * This is the single place that claims a non-streaming response. It returns false if the
     * session is closed, a response was already sent, or the caller's handler generation is no
     * longer current. Claiming also takes the handler's reservation, invocation and task and bumps
     * the generation, so later replies and timeouts are refused.
     */
    private fun sendTerminalResponse(
        data: ByteArray,
        drainLimit: Long?,
        expectedHandlerGeneration: Long? = null,
        preserveHandlerBudget: Boolean
    ): Boolean {
        val handlerReservationToSettle = synchronized(stateLock) {
            // The return exits sendTerminalResponse itself, because synchronized is an inline
            // function.
            if (closed.get() || responseSent) return false
            if (
                expectedHandlerGeneration != null &&
                (
                    !handlerResponsePending ||
                    handlerResponseGeneration != expectedHandlerGeneration
                )
            ) {
                return false
            }
            responseSent = true
            responseWriteDone = false
            draining = drainLimit != null
            drainRemaining = drainLimit ?: 0L
            // A drain limit of 0 leaves drainComplete true, so the write callback closes straight
            // away. A null limit never drains.
            drainComplete = drainRemaining <= 0L
            readState = if (draining) {
                RequestReadState.DRAINING
            } else {
                RequestReadState.RESPONDING
            }
            val activeReservation = handlerReservation
            val activeInvocation = handlerInvocation
            val activeTask = handlerTask
            handlerResponsePending = false
            handlerResponseGeneration = nextGeneration(handlerResponseGeneration)
            handlerReservation = null
            handlerInvocation = null
            handlerTask = null
            HandlerClaim(activeReservation, activeInvocation, activeTask)
        }
        val handlerReservation = handlerReservationToSettle.reservation
        if (handlerReservation?.settleResponse(preserveHandlerBudget) == true) {
            handlerReservationToSettle.invocation?.cancelBeforeStart()
            handlerReservationToSettle.task?.cancel(false)
        }
        invalidateReadTimeout()
        socket.write(data, RESPONSE_WRITE_TAG)
        // Drain reads use readMaximum in slices of at most 64 KiB. Closing happens in
        // handleDrainData, tcpSocketDidCloseReadStream or the drain timeout.
        if (drainLimit != null && drainLimit > 0L && !closed.get()) {
            armDrainTimeout()
            socket.readMaximum(minOf(DRAIN_READ_CHUNK_SIZE.toLong(), drainLimit).toInt())
        }
        return true
    }

    /**
     * Claims the response like sendTerminalResponse, but the settleResponse result is not used to
     * cancel anything. Headers go out chunked with Connection: close and no Content-Length, and
     * gzipResponse is ignored. Returns false if the session is closed or a response already
     * started.
     */
    fun beginStream(statusCode: Int, statusText: String, headers: List<Pair<String, String>>): Boolean {
        val handlerReservationToSettle = synchronized(stateLock) {
            if (closed.get() || responseSent) return false
            responseSent = true
            responseWriteDone = false
            streaming = true
            streamEnded = false
            readState = RequestReadState.RESPONDING
            val activeReservation = handlerReservation
            val activeInvocation = handlerInvocation
            val activeTask = handlerTask
            handlerResponsePending = false
            handlerResponseGeneration = nextGeneration(handlerResponseGeneration)
            handlerReservation = null
            handlerInvocation = null
            handlerTask = null
            HandlerClaim(activeReservation, activeInvocation, activeTask)
        }
        handlerReservationToSettle.reservation?.settleResponse(false)
        invalidateReadTimeout()
        val sb = StringBuilder()
        sb.append("HTTP/1.1 $statusCode $statusText\r\n")
        sb.append("Server: KLNEKit\r\n")
        headers.forEach { (key, value) ->
            sb.append("$key: $value\r\n")
        }
        sb.append("Transfer-Encoding: chunked\r\n")
        sb.append("Connection: close\r\n")
        sb.append("\r\n")
        socket.write(sb.toString().toByteArray(Charsets.UTF_8), STREAM_HEADER_TAG)
        return true
    }

    fun writeStreamChunk(data: ByteArray): Boolean {
        // An empty chunk is skipped because a zero-size chunk would end the stream.
        if (data.isEmpty()) return true
        synchronized(stateLock) {
            if (!streaming || streamEnded || closed.get()) return false
        }
        // Frames the data as a hex size, CRLF, the data, then CRLF. For example, 300 bytes gives
        // "12c\r\n", then the data, then "\r\n", for a 307-byte frame.
        val sizeLine = data.size.toString(16).toByteArray(Charsets.US_ASCII)
        val frame = ByteArray(sizeLine.size + 2 + data.size + 2)
        sizeLine.copyInto(frame, 0)
        frame[sizeLine.size] = '\r'.code.toByte()
        frame[sizeLine.size + 1] = '\n'.code.toByte()
        data.copyInto(frame, sizeLine.size + 2)
        frame[frame.size - 2] = '\r'.code.toByte()
        frame[frame.size - 1] = '\n'.code.toByte()
        socket.write(frame, STREAM_CHUNK_TAG)
        return true
    }

    /**
     * Only the first call writes the terminating zero chunk. Its write callback, tagged
     * STREAM_FINAL_TAG, closes the connection.
     */
    fun endStream(): Boolean {
        synchronized(stateLock) {
            if (!streaming || streamEnded || closed.get()) return false
            streamEnded = true
        }
        socket.write("0\r\n\r\n".toByteArray(Charsets.US_ASCII), STREAM_FINAL_TAG)
        return true
    }

    /**
     * Idempotent through the closed flag. State is cleaned and budget released before the socket
     * closes, and the onClosed notice comes last.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        cleanupSessionState()
        if (!socket.isClosed) {
            socket.close()
        }
        notifyClosed()
    }

    val isStreaming: Boolean
        get() = synchronized(stateLock) { streaming && !closed.get() }

    internal fun isClosedForHandler(): Boolean = closed.get()

    /**
     * Counts drained bytes and asks for the next slice. For example, with 100000 bytes left and
     * 65536 read, 34464 remain and the next read limit is 34464. The connection closes once the
     * drain and the response write are both done.
     */
    private fun handleDrainData(data: ByteArray) {
        val shouldKeepReading: Boolean
        val nextReadLimit: Int
        synchronized(stateLock) {
            if (draining && !drainComplete) {
                drainRemaining = (drainRemaining - data.size).coerceAtLeast(0L)
                if (drainRemaining != 0L) {
                    shouldKeepReading = true
                    nextReadLimit = minOf(DRAIN_READ_CHUNK_SIZE.toLong(), drainRemaining).toInt()
                } else {
                    drainComplete = true
                    drainFuture?.cancel(false)
                    drainFuture = null
                    shouldKeepReading = false
                    nextReadLimit = 0
                }
            } else {
                shouldKeepReading = false
                nextReadLimit = 0
            }
        }
        val drainCompleted = synchronized(stateLock) { drainComplete && responseWriteDone }
        if (drainCompleted) {
            close()
        } else if (shouldKeepReading && nextReadLimit > 0) {
            socket.readMaximum(nextReadLimit)
        }
    }

    /**
     * Re-arming cancels the previous timer. After 10 seconds the timer closes the connection only
     * if the drain has not finished.
     */
    private fun armDrainTimeout() {
        synchronized(stateLock) {
            drainFuture?.cancel(false)
            drainFuture = TIMEOUT_EXECUTOR.schedule(Runnable {
                val shouldClose = synchronized(stateLock) {
                    draining && !drainComplete && !closed.get()
                }
                if (shouldClose) {
                    close()
                }
            }, DRAIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
    }

    private fun invalidateReadTimeout() {
        synchronized(timeoutLock) {
            invalidateReadTimeoutLocked()
        }
    }

    /**
     * Bumping the generation makes a timer that is already running give up, even when cancel comes
     * too late.
     */
    private fun invalidateReadTimeoutLocked() {
        readTimeoutFuture?.cancel(false)
        readTimeoutFuture = null
        readTimeoutStage = null
        readTimeoutGeneration = nextGeneration(readTimeoutGeneration)
    }

    /**
     * With no expected generation, any pending handler is cleared. The default preserveBudget of
     * true is what cleanupSessionState uses.
     */
    private fun invalidateHandlerResponse(
        expectedGeneration: Long? = null,
        preserveBudget: Boolean = true
    ) {
        val handlerReservationToSettle = synchronized(stateLock) {
            if (!handlerResponsePending) return
            if (expectedGeneration != null && handlerResponseGeneration != expectedGeneration) {
                return
            }
            handlerResponsePending = false
            handlerResponseGeneration = nextGeneration(handlerResponseGeneration)
            val activeReservation = handlerReservation
            val activeInvocation = handlerInvocation
            val activeTask = handlerTask
            handlerReservation = null
            handlerInvocation = null
            handlerTask = null
            HandlerClaim(activeReservation, activeInvocation, activeTask)
        }
        if (handlerReservationToSettle.reservation?.settleResponse(preserveBudget) == true) {
            handlerReservationToSettle.invocation?.cancelBeforeStart()
            handlerReservationToSettle.task?.cancel(false)
        }
    }

    /**
     * If the same stage already has a pending timer, it is kept. The body timeout is armed once
     * for the whole body, not renewed per read.
     */
    private fun armReadTimeout(stage: ReadTimeoutStage) {
        val timeout = when (stage) {
            ReadTimeoutStage.HEADER -> headerReadTimeout
            ReadTimeoutStage.BODY -> bodyReadTimeout
        }
        synchronized(timeoutLock) {
            if (closed.get()) return
            if (timeout <= 0.0) {
                invalidateReadTimeoutLocked()
                return
            }
            if (readTimeoutStage == stage && readTimeoutFuture?.isDone == false) return
            invalidateReadTimeoutLocked()
            readTimeoutStage = stage
            val generation = readTimeoutGeneration
            // Seconds become milliseconds with a floor of 1. For example, 0.0005 seconds becomes 0
            // ms, then 1 ms.
            val delayMs = (timeout * 1000.0).toLong().coerceAtLeast(1L)
            readTimeoutFuture = TIMEOUT_EXECUTOR.schedule(
                Runnable { handleReadTimeout(generation, stage) },
                delayMs,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Fires only if no later arm or invalidate has changed the generation or stage.
     */
    private fun handleReadTimeout(generation: Long, stage: ReadTimeoutStage) {
        val shouldClose = synchronized(timeoutLock) {
            if (
                readTimeoutGeneration != generation ||
                readTimeoutStage != stage ||
                closed.get()
            ) {
                false
            } else {
                readTimeoutFuture = null
                readTimeoutStage = null
                readTimeoutGeneration = nextGeneration(readTimeoutGeneration)
                true
            }
        }
        if (shouldClose) {
            close()
        }
    }

    /**
     * Returns null when the header is absent, empty, non-numeric, negative, larger than
     * Int.MAX_VALUE, or has differing values. Equal repeats collapse, so "10" and "10" give 10,
     * while "10" and "12" give null.
     */
    private fun parseContentLength(header: KLHTTPHeader): Int? {
        val values = header.headersFor("Content-Length") ?: return null
        if (values.isEmpty()) return null
        val parsed = values.map { it.trim().toLongOrNull() ?: return null }
        if (parsed.any { it < 0L || it > Int.MAX_VALUE.toLong() }) return null
        return parsed.toSet().singleOrNull()?.toInt()
    }

    /**
     * Timers and the handler claim are cleared before reservations are released, so no late
     * callback can add or settle anything after the release.
     */
    private fun cleanupSessionState() {
        invalidateReadTimeout()
        invalidateHandlerResponse()
        releaseRequestReservations()
        synchronized(stateLock) {
            readState = RequestReadState.CLOSED
            streaming = false
            streamEnded = false
            drainFuture?.cancel(false)
            drainFuture = null
            fixedBody = null
            chunkedBody = ByteArrayOutputStream()
            currentHeader = null
        }
    }

    private fun notifyClosed() {
        if (closeNotified.compareAndSet(false, true)) {
            onClosed?.invoke(this)
        }
    }

    companion object {
        private const val DEFAULT_MAX_REQUEST_HEADER_SIZE = 64 * 1024
        private const val DEFAULT_MAX_REQUEST_BODY_SIZE = 4 * 1024 * 1024
        private const val DEFAULT_HEADER_READ_TIMEOUT_SECONDS = 10.0
        private const val DEFAULT_BODY_READ_TIMEOUT_SECONDS = 30.0
        private const val DEFAULT_HANDLER_RESPONSE_TIMEOUT_SECONDS = 30.0
        private const val REQUEST_METADATA_OVERHEAD = 1024L
        private const val CHUNK_METADATA_LINE_LIMIT = 8 * 1024
        private const val MAX_DRAIN_BYTES = 32L * 1024L * 1024L
        private val CRLF = "\r\n".toByteArray(Charsets.US_ASCII)
        private const val DRAIN_TIMEOUT_SECONDS = 10L
        private const val REQUEST_READ_CHUNK_SIZE = 64 * 1024
        private const val DRAIN_READ_CHUNK_SIZE = 64 * 1024
        private const val RESPONSE_WRITE_TAG = 1
        private const val STREAM_HEADER_TAG = 2
        private const val STREAM_CHUNK_TAG = 3
        private const val STREAM_FINAL_TAG = 4
        private val fallbackResourceBudget = KLHTTPServerResourceBudget(33554432L, 64, 4)
        /**
         * Two daemon threads are shared by all sessions for read, drain and handler timeouts.
         * Cancelled timers are removed from the queue at once.
         */
        private val TIMEOUT_EXECUTOR =
            ScheduledThreadPoolExecutor(2, ThreadFactory { runnable -> newTimeoutThread(runnable) }).apply {
                removeOnCancelPolicy = true
            }
        /**
         * Only these methods may arrive with neither Content-Length nor chunked coding, and they
         * are treated as having no body.
         */
        private val bodylessMethods = setOf("GET", "HEAD", "DELETE", "OPTIONS")

        /**
         * Skips 0 when the counter wraps, keeping 0 free as the "none" value.
         */
        private fun nextGeneration(current: Long): Long {
            val next = current + 1L
            return if (next == 0L) 1L else next
        }

        private fun newTimeoutThread(runnable: Runnable): Thread =
            Thread(runnable, "KL.HTTPServer.Timeout").apply {
                isDaemon = true
            }
    }

    /**
     * Sends a 504 without gzip, but only if this handler's generation is still pending. If a
     * response already went out or the generation changed, the reservation is asked to mark a
     * still-running invocation as stalled.
     */
    private fun handleHandlerResponseTimeout(
        generation: Long,
        reservation: KLHTTPHandlerWorkReservation
    ) {
        val body = "Gateway Timeout".toByteArray(Charsets.UTF_8)
        val response = buildHttpResponse(
            statusCode = 504,
            statusText = "Gateway Timeout",
            headers = listOf(Pair("Content-Type", "text/plain; charset=utf-8")),
            body = body,
            allowGzip = false
        )
        val sent = sendTerminalResponse(
            data = response,
            drainLimit = null,
            expectedHandlerGeneration = generation,
            preserveHandlerBudget = true
        )
        if (!sent) {
            reservation.markInvocationStalledIfStillExecuting()
        }
    }

    /**
     * A snapshot of handler state taken under stateLock, so settling and cancelling happen outside
     * the lock.
     */
    internal data class HandlerClaim(
        val reservation: KLHTTPHandlerWorkReservation?,
        val invocation: KLHTTPHandlerInvocation?,
        val task: FutureTask<Unit>?
    )

    internal enum class ReadTimeoutStage {
        HEADER, BODY
    }

    /**
     * A request moves from HEADER to FIXED_BODY, or through CHUNK_SIZE, CHUNK_DATA and
     * CHUNK_DATA_CRLF in a loop, then CHUNK_TRAILER. From there it goes to HANDLING, then
     * RESPONDING or DRAINING, and finally CLOSED.
     */
    internal enum class RequestReadState {
        HEADER,
        FIXED_BODY,
        CHUNK_SIZE,
        CHUNK_DATA,
        CHUNK_DATA_CRLF,
        CHUNK_TRAILER,
        HANDLING,
        RESPONDING,
        DRAINING,
        CLOSED
    }
}
