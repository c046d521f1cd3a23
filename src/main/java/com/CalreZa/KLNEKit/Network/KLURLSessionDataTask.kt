/*
 * Runs one HTTP/1.1 request over its own socket on an IO coroutine and hands the outcome to the
 * completion callback. The request can use plain TCP or TLS, with optional CA pinning, and the
 * body can stream into a file. resume starts a watchdog timer and launches execute. execute
 * prepares the pin, the staging file and the request bytes once, then calls executeSocketRequest
 * for up to MAXIMUM_REQUEST_ATTEMPTS attempts. Every outcome goes through finish; successful
 * downloads first pass through finishDownload, which installs the staging file. The resumed,
 * completed and cancelled flags, plus the download fields guarded by downloadLifecycleLock and a
 * generation counter, ensure that at most one of cancel, a failure or a finished download wins,
 * and completion runs at most once.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.SecureRandom
import java.security.cert.CertPathBuilder
import java.security.cert.CertPathValidator
import java.security.cert.CertPathValidatorException
import java.security.cert.CertStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * When downloadDestination is non-null, the body is written to a staging file next to it and the
 * delivered result carries null data. maximumResponseSize is passed to the response limit checks
 * and to ResponseBodyWriter.
 */
public class KLURLSessionDataTask internal constructor(
    request: KLURLRequest,
    private val timeoutSeconds: Double,
    private val maximumResponseSize: Long?,
    private val downloadDestination: File?,
    private val completion: (KLURLSessionResult) -> Unit,
) {
    /**
     * toMap and copyOf make fresh instances, so later changes to the caller's header map or body
     * array do not affect what this task sends.
     */
    private val request: KLURLRequest =
        request.copy(headers = request.headers.toMap(), body = request.body?.copyOf())

    /**
     * Set by the first resume, so any later call to resume returns without doing anything.
     */
    private val resumed = AtomicBoolean(false)

    /**
     * Set to true under downloadLifecycleLock just before a result is delivered; cancel and every
     * finisher check it to lose the race cleanly.
     */
    private val completed = AtomicBoolean(false)

    /**
     * Set once by cancel. After that, finish and finishDownload deliver nothing, and errors raised
     * by the torn-down socket are swallowed.
     */
    private val cancelled = AtomicBoolean(false)

    /**
     * SupervisorJob keeps a failed job from cancelling the scope. Dispatchers.IO suits the
     * blocking socket and file calls inside execute.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Cancelling a coroutine does not interrupt blocking socket I/O, so cancel and the watchdog
     * also close the socket through closeResources.
     */
    @Volatile
    private var job: Job? = null

    /**
     * Holds the socket of the current attempt so that another thread can close it to unblock a
     * pending connect or read.
     */
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var timeoutFuture: ScheduledFuture<*>? = null

    /**
     * Response head of the current attempt, reset at the start of each attempt. It is attached to
     * timeout and error results so callers still see a status code when the body fails.
     */
    @Volatile
    private var latestResponse: KLURLResponse? = null

    /**
     * Set just before the request bytes are written; execute then allows a retry only for GET,
     * HEAD or OPTIONS.
     */
    @Volatile
    private var requestWriteStarted = false

    /**
     * Set once any response head block has been read; after that no retry is attempted, because
     * the server has already answered.
     */
    @Volatile
    private var responseHeaderStarted = false

    /**
     * Read by prepareCAPin once at the start of execute, so a change made after that does not
     * affect the attempts already running.
     */
    @Volatile
    public var caPin: KLURLSessionCAPin? = null

    /** TLS without certificate or host name checks (a pinned CA, when set, still applies). */
    public var skipCertVerify: Boolean = false

    /**
     * The caller would take a kept connection to the same host; this task still dials its own
     * connection and closes it when done.
     */
    public var reusesConnection: Boolean = false

    /**
     * Stream returned by the request body producer while prepareRequestBody reads it;
     * closeResources closes it so a cancel can end that read.
     */
    @Volatile
    private var activeBodyStream: InputStream? = null

    /**
     * Guards the download fields below, the finalization claim and the check-then-set of completed
     * and cancelled in cancel and the finishers.
     */
    private val downloadLifecycleLock = Any()

    @Volatile
    private var downloadTemporaryFile: File? = null

    @Volatile
    private var downloadOutput: OutputStream? = null

    /**
     * Set when a download receives 304: the existing destination is kept and the staging file is
     * deleted instead of moved.
     */
    @Volatile
    private var downloadShouldPreserveDestination = false
    /**
     * True while a finishDownload call has claimed the staging file but not yet installed it; a
     * second finishDownload returns at once.
     */
    private var downloadFinalizationPending = false
    /**
     * Bumped by cancel, finish and a successful install. finishDownload installs only if the value
     * still equals the one it claimed, so any intervening cancel or finish voids the install.
     */
    private var downloadFinalizationGeneration = 0L

    public fun resume() {
        if (cancelled.get() || !resumed.compareAndSet(false, true)) return

        val timeoutMilliseconds = timeoutMillis()
        // The watchdog bounds the whole task, while soTimeout bounds each connect or read. It
        // fires at twice the per-operation timeout: timeoutSeconds 2.5 gives 2500 ms, so the
        // watchdog fires after 5000 ms.
        timeoutFuture = TASK_TIMEOUT_SCHEDULER.schedule(
            {
                // A task that has already ended or been cancelled ignores the watchdog; finish
                // would refuse it anyway.
                if (cancelled.get() || completed.get()) return@schedule
                // The timeout result is delivered through finish, whose deliverCompletion closes
                // the socket and so stops the blocked I/O.
                job?.cancel()
                finish(
                    KLURLSessionResult(
                        data = null,
                        response = latestResponse,
                        error = TimeoutException("URL request timed out"),
                    ),
                )
            },
            timeoutMilliseconds.toLong() * 2L,
            TimeUnit.MILLISECONDS,
        )
        job = scope.launch {
            try {
                // Both success and error results pass through finish, which decides whether this
                // result still wins.
                finish(execute())
            } catch (throwable: Throwable) {
                // Once cancel has closed the socket, the resulting IOException is expected, so no
                // completion is sent for it.
                if (!cancelled.get()) {
                    finish(
                        KLURLSessionResult(
                            data = null,
                            response = latestResponse,
                            error = throwable,
                        ),
                    )
                }
            }
        }
    }

    public fun cancel() {
        // Cancellation is claimed under the lock, so it cannot race a finisher marking completed.
        // Bumping the generation voids a finishDownload that has claimed the file but not yet
        // moved it.
        val shouldClose =
            synchronized(downloadLifecycleLock) {
                if (completed.get()) {
                    false
                } else if (cancelled.compareAndSet(false, true)) {
                    downloadFinalizationPending = false
                    downloadFinalizationGeneration =
                        nextDownloadGeneration(downloadFinalizationGeneration)
                    true
                } else {
                    false
                }
            }
        // Only the call that won the claim tears down; repeat cancels and cancels after completion
        // do nothing.
        if (!shouldClose) return
        timeoutFuture?.cancel(false)
        timeoutFuture = null
        closeResources()
        // Removes the staging file, unless a finishDownload had already taken its stream, in which
        // case that finisher deletes it after losing the generation check.
        discardDownloadFile()
        job?.cancel()
    }

    private fun execute(): KLURLSessionResult {
        val port = request.url.port
        // A port of -1, meaning no explicit port, skips this range check.
        if (port != -1 && !KLNetworkUtils.isPortInRange(port)) {
            throw KLURLSessionProtocolException("URL has a port outside 1-65535")
        }
        // The pin is parsed once before any dial, so a malformed pin fails immediately and is
        // never retried.
        val caPinBox = prepareCAPin()
        // Retries happen only before any response head is read, so when a second attempt reuses
        // this staging stream, no body bytes have been written to it yet.
        prepareDownloadFile()
        try {
            val body = prepareRequestBody()
            // The request is serialized once, and the same bytes are replayed on a retry.
            val serializedRequest = serializeRequest(body)
            var lastError: Throwable? = null
            repeat(MAXIMUM_REQUEST_ATTEMPTS) { attempt ->
                requestWriteStarted = false
                responseHeaderStarted = false
                latestResponse = null
                try {
                    // For downloads the body went to the staging file, so the empty in-memory data
                    // is dropped.
                    return executeSocketRequest(serializedRequest, caPinBox).let { result ->
                        if (downloadDestination == null) result else result.copy(data = null)
                    }
                } catch (cause: Throwable) {
                    lastError = cause
                    val retryable = cause is IOException || cause is TimeoutException
                    // A request that has not started writing can always be replayed; once writing
                    // has started, only GET, HEAD and OPTIONS can.
                    val replaySafe = !requestWriteStarted || requestMethodCanBeReplayedAfterWrite()
                    // With two attempts, only attempt 0 can retry. A GET whose connect fails with
                    // IOException is retried; a POST that fails mid-write, an offline refusal, or
                    // any failure after a response head is rethrown.
                    val shouldRetry =
                        attempt + 1 < MAXIMUM_REQUEST_ATTEMPTS &&
                            retryable &&
                            !responseHeaderStarted &&
                            replaySafe &&
                            !cancelled.get() &&
                            !completed.get() &&
                            !KLOfflineRefusedException.isOfflineRefusal(cause)
                    if (!shouldRetry) throw cause
                    val level = KLLogLevel.Warning
                    // The log message is built lazily and only when Warning passes the file log
                    // level and logging sections are enabled.
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            getLog = {
                                "URL transport failed for ${this.request.url.host} " +
                                    "(${cause.message.orEmpty()}); retrying with a fresh socket"
                            },
                            level = level,
                        )
                    }
                }
            }
            throw lastError ?: IllegalStateException("URL request failed without an error")
        } catch (cause: Throwable) {
            // Any failure, including one that is not retried, deletes the staging file before the
            // error reaches resume's handler.
            discardDownloadFile()
            throw cause
        }
    }

    private fun executeSocketRequest(
        serializedRequest: ByteArray,
        caPinBox: PreparedCAPin?,
    ): KLURLSessionResult {
        // The offline guard may refuse before any socket exists; execute treats that refusal as
        // final and does not retry.
        KLOfflineGuard.refuseDialIfOffline(
            host = request.url.host,
            port = effectivePort(request.url),
            kind = "URL",
        )
        val milliseconds = timeoutMillis()
        val tcpSocket = Socket()
        // The socket is published before connect, so a cancel during a slow connect can close it.
        socket = tcpSocket
        tcpSocket.soTimeout = milliseconds
        val activeSocket = try {
            val address = resolveAddress(request.url.host)
            tcpSocket.connect(
                InetSocketAddress(address, effectivePort(request.url)),
                milliseconds,
            )
            if (request.url.protocol.equals("https", ignoreCase = true)) {
                // TLS is layered over the already connected TCP socket, so connect and handshake
                // each get the full timeout.
                createTLSSocket(tcpSocket, milliseconds, caPinBox)
            } else {
                tcpSocket
            }
        } catch (cause: Throwable) {
            // The socket is cleared only if it is still this attempt's socket, so a newer value is
            // never overwritten.
            runCatching { tcpSocket.close() }
            if (socket === tcpSocket) socket = null
            throw cause
        }
        // The TLS wrapper replaces the raw socket, so closeResources closes the layer that owns
        // both.
        socket = activeSocket
        try {
            val output = activeSocket.getOutputStream()
            // The flag is set before the write, so even a write that fails partway counts as
            // started for replay safety.
            requestWriteStarted = true
            output.write(serializedRequest)
            output.flush()
            val rawInput = activeSocket.getInputStream()
            val input = BufferedInputStream(rawInput, 8192)
            val headResult = readFinalResponseHead(input)
            val response = headResult.first
            val framing = headResult.second
            latestResponse = response
            // A 304 on a download means the existing destination is current. The file must already
            // exist, and it is then kept at install time instead of being replaced.
            if (downloadDestination != null && response.statusCode == 304) {
                if (!downloadDestination.isFile) {
                    throw KLURLSessionResourceUnavailableException(
                        "Download received 304 without an existing destination",
                    )
                }
                synchronized(downloadLifecycleLock) {
                    if (!cancelled.get() && !completed.get()) {
                        downloadShouldPreserveDestination = true
                    }
                }
            }
            val diskowneBodyBuffer = ByteArrayOutputStream()
            // Downloads stream into the staging output, which leaves diskowneBodyBuffer empty;
            // other requests collect the body in memory.
            val bodyBuffer = synchronized(downloadLifecycleLock) {
                downloadOutput ?: diskowneBodyBuffer
            }
            val responseBody = ResponseBodyWriter(bodyBuffer, maximumResponseSize)
            // The framing decides how the body is read: no body, chunked, an exact Content-Length,
            // or read until the server closes, which works because every request sends Connection:
            // close.
            if (!framing.noBody) {
                if (framing.chunked) {
                    transferChunkedBody(input, responseBody)
                } else {
                    val contentLength = framing.contentLength
                    if (contentLength != null) {
                        transferExactlyStrict(input, contentLength, responseBody)
                    } else {
                        transferToEnd(input, responseBody)
                    }
                }
            }
            val responseBytes = diskowneBodyBuffer.toByteArray()
            return KLURLSessionResult(
                data = responseBytes,
                response = response,
                error = null,
            )
        } finally {
            // The socket is closed after every attempt, successful or not; connections are never
            // kept open.
            runCatching { activeSocket.close() }
            if (socket === activeSocket || socket === tcpSocket) socket = null
        }
    }

    private fun finish(result: KLURLSessionResult) {
        // Successful downloads must install the staging file before they count as complete. Errors
        // and in-memory results go straight to delivery.
        if (result.error == null && downloadDestination != null) {
            finishDownload(result)
            return
        }
        val shouldDeliver =
            synchronized(downloadLifecycleLock) {
                if (cancelled.get() || completed.get()) {
                    false
                } else {
                    completed.set(true)
                    downloadFinalizationPending = false
                    downloadFinalizationGeneration =
                        nextDownloadGeneration(downloadFinalizationGeneration)
                    true
                }
            }
        if (!shouldDeliver) return
        deliverCompletion(result)
    }

    private fun finishDownload(result: KLURLSessionResult) {
        val temporaryFile: File?
        val destinationFile: File?
        val output: OutputStream?
        val generation: Long
        val replacesDestination: Boolean
        synchronized(downloadLifecycleLock) {
            // Returns silently if the task has ended or another finishDownload already holds the
            // claim, so only one caller installs.
            if (cancelled.get() || completed.get() || downloadFinalizationPending) return
            temporaryFile = downloadTemporaryFile
            destinationFile = downloadDestination?.absoluteFile
            // The claim takes ownership of the output stream and records a fresh generation, which
            // is checked again before the move.
            if (temporaryFile != null && destinationFile != null) {
                output = downloadOutput
                downloadOutput = null
                replacesDestination = downloadShouldPreserveDestination
                downloadFinalizationPending = true
                generation = nextDownloadGeneration(downloadFinalizationGeneration)
                downloadFinalizationGeneration = generation
            } else {
                output = null
                replacesDestination = false
                generation = 0L
            }
        }
        // Without a staging file or destination the success becomes an error; because its error is
        // non-null, finish takes the plain delivery path and does not return here.
        if (temporaryFile == null || destinationFile == null) {
            finish(
                result.copy(
                    data = null,
                    error = IOException("Download staging file is unavailable"),
                ),
            )
            return
        }
        // Closing flushes the buffered stream; a flush failure becomes the delivered error, and
        // deliverCompletion then discards the staging file.
        runCatching { output?.close() }.getOrElse { failure ->
            finish(result.copy(data = null, error = failure))
            return
        }
        // Test hook run between the close and the install, a window in which cancel or finish can
        // void the claim.
        runCatching { KLURLSession.beforeDownloadInstallForTesting?.invoke() }.getOrElse { failure ->
            finish(result.copy(data = null, error = failure))
            return
        }
        var installFailure: Throwable? = null
        val shouldDeliver =
            synchronized(downloadLifecycleLock) {
                // A changed generation means cancel or finish ran after the claim, so the install
                // is skipped.
                if (cancelled.get() || completed.get() || !downloadFinalizationPending ||
                    downloadFinalizationGeneration != generation
                ) {
                    false
                } else {
                    runCatching {
                        if (replacesDestination) {
                            Files.delete(temporaryFile.toPath())
                        } else {
                            // ATOMIC_MOVE throws when the filesystem cannot move atomically, and
                            // that failure is delivered as an error; REPLACE_EXISTING overwrites
                            // an older destination.
                            Files.move(
                                temporaryFile.toPath(),
                                destinationFile.toPath(),
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING,
                            )
                        }
                    }.onSuccess {
                        // The field is cleared only if it still names this file, so a later
                        // staging file is never forgotten.
                        if (downloadTemporaryFile === temporaryFile) downloadTemporaryFile = null
                        downloadShouldPreserveDestination = false
                        downloadFinalizationPending = false
                        completed.set(true)
                        downloadFinalizationGeneration = nextDownloadGeneration(downloadFinalizationGeneration)
                    }.onFailure { failure ->
                        downloadFinalizationPending = false
                        installFailure = failure
                    }.isSuccess
                }
            }
        // The pending claim has been released, so finish can still deliver this install error, and
        // deliverCompletion removes the remaining staging file.
        installFailure?.let { failure ->
            finish(result.copy(data = null, error = failure))
            return
        }
        // A finisher that lost the race deletes its own staging file, since cancel may have
        // cleared the field before this call took it.
        if (!shouldDeliver) {
            runCatching { Files.deleteIfExists(temporaryFile.toPath()) }
            return
        }
        deliverCompletion(result)
    }

    /**
     * The callback runs outside the lock on whichever thread finished: the task coroutine or the
     * watchdog scheduler.
     */
    private fun deliverCompletion(result: KLURLSessionResult) {
        timeoutFuture?.cancel(false)
        timeoutFuture = null
        closeResources()
        // Only errors drop the staging file; after a successful install the field is already null.
        if (result.error != null) discardDownloadFile()
        completion(result)
    }

    @Suppress("NestedBlockDepth")
    private fun prepareDownloadFile() {
        val destination = downloadDestination ?: return
        val targetFile = destination.absoluteFile
        synchronized(downloadLifecycleLock) {
            if (cancelled.get() || completed.get()) {
                throw IOException("Download task is no longer active")
            }
            // Makes repeated calls idempotent while a staging file is open.
            if (downloadTemporaryFile != null || downloadOutput != null) return
            val parent = targetFile.parentFile
                ?: throw IOException("Download destination path is invalid")
            if (!parent.isDirectory || targetFile.name.isEmpty()) {
                throw IOException("Download destination directory is unavailable")
            }
            // The file is created in the destination's own directory so the later ATOMIC_MOVE
            // stays within one directory; for report.pdf the name looks like
            // .report.pdf.kl-download-<random>.tmp.
            val temporaryPath = Files.createTempFile(
                parent.toPath(),
                ".${targetFile.name}.kl-download-",
                ".tmp",
            )
            val temporaryFile = temporaryPath.toFile()
            val output = runCatching {
                // The field is set before the stream opens, and cleared again on failure, so the
                // temporary file is never left recorded but unopened.
                downloadTemporaryFile = temporaryFile
                BufferedOutputStream(
                    Files.newOutputStream(
                        temporaryPath,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                    ),
                )
            }.getOrElse { failure ->
                downloadTemporaryFile = null
                runCatching { Files.deleteIfExists(temporaryPath) }
                throw failure
            }
            downloadOutput = output
        }
    }

    /**
     * Zero marks "no claim" in finishDownload, so it is skipped: -1 steps to 1, not 0.
     */
    private fun nextDownloadGeneration(value: Long): Long {
        val next = value + 1L
        return if (next == 0L) 1L else next
    }

    private fun discardDownloadFile() {
        val output: OutputStream?
        val temporaryFile: File?
        synchronized(downloadLifecycleLock) {
            // The fields are taken and cleared under the lock, but the close and delete run
            // outside it, so slow file I/O does not block cancel or the finishers.
            output = downloadOutput
            temporaryFile = downloadTemporaryFile
            downloadOutput = null
            downloadTemporaryFile = null
            downloadShouldPreserveDestination = false
        }
        runCatching { output?.close() }
        temporaryFile?.let { runCatching { Files.deleteIfExists(it.toPath()) } }
    }

    private fun serializeRequest(body: ByteArray?): ByteArray {
        // A blank method becomes GET; the method must pass the sendable check and is sent
        // uppercased.
        val requestMethod = request.method.ifBlank { "GET" }
        if (!KLURLSession.requestMethodIsSendable(requestMethod)) {
            throw KLURLSessionProtocolException("Invalid HTTP request method")
        }
        val method = requestMethod.uppercase()
        // A non-empty Host header from the caller overrides the one derived from the URL; CR or LF
        // in either is rejected so the value stays on one header line.
        val hostHeaderOverride =
            request.headers.entries
                .firstOrNull { it.key.equals("Host", ignoreCase = true) }
                ?.value
                ?.takeIf { it.isNotEmpty() }
        val hostHeader =
            hostHeaderOverride ?: KLURLSession.hostHeaderForURL(request.url)
            ?: throw KLURLSessionProtocolException("Invalid HTTP request target or Host header")
        val target = KLURLSession.requestTargetForURL(request.url)
            ?: throw KLURLSessionProtocolException("Invalid HTTP request target")
        if ('\r' in hostHeader || '\n' in hostHeader) {
            throw KLURLSessionProtocolException("Invalid HTTP request target or Host header")
        }

        val output = StringBuilder()
        var headerBytes = 0
        // The serialized request head is capped at 64 KiB.
        fun append(text: String) {
            val bytes = text.toByteArray(Charsets.UTF_8).size
            // Counting UTF-8 bytes, not characters: a head already holding 65,500 bytes accepts at
            // most 36 more bytes before the too-large error is thrown.
            val remaining = 65_536 - headerBytes.coerceAtMost(65_536)
            if (bytes > remaining) {
                throw KLURLSessionRequestTooLargeException(65_536L)
            }
            output.append(text)
            headerBytes += bytes
        }

        append("$method $target HTTP/1.1\r\nHost: $hostHeader\r\n")
        // Lowercased names of the headers already emitted, used to decide which defaults to add;
        // host is pre-seeded because its line is written first.
        val seenHeaders = mutableSetOf("host")
        request.headers.forEach { (name, value) ->
            if (name.isEmpty() || value.isEmpty()) return@forEach
            if (!KLURLSession.requestHeaderIsSendable(name, value)) {
                throw KLURLSessionProtocolException("Invalid HTTP request header")
            }
            val normalizedName = name.lowercase()
            // These headers are dropped because this method writes its own Host, Connection: close
            // and Content-Length, and it never sends a chunked body.
            when (normalizedName) {
                "content-length", "connection", "host", "transfer-encoding" -> return@forEach
            }
            append("$name: $value\r\n")
            seenHeaders += normalizedName
        }
        // Default User-Agent and Accept values are added only when the caller supplied none,
        // matched case-insensitively.
        if ("user-agent" !in seenHeaders) {
            append(
                "User-Agent: KLNEKit/1.0 Mozilla/5.0 " +
                    "(KHTML, like Gecko) Chrome Safari\r\n",
            )
        }
        if ("accept" !in seenHeaders) {
            append(
                "Accept: text/html,application/xhtml+xml,application/xml;q=0.9," +
                    "*/*;q=0.8\r\n",
            )
        }
        append("Connection: close\r\n")
        // An empty body is sent without a Content-Length header and with no body bytes.
        if (body != null && body.isNotEmpty()) {
            append("Content-Length: ${body.size}\r\n")
        }
        append("\r\n")

        val headers = output.toString().toByteArray(Charsets.UTF_8)
        if (headers.size != headerBytes) {
            throw KLURLSessionRequestTooLargeException(65_536L)
        }
        if (body == null || body.isEmpty()) return headers
        // Head and body are joined so executeSocketRequest can send the whole request with one
        // write.
        return ByteArray(headers.size + body.size).also { result ->
            headers.copyInto(result, 0)
            body.copyInto(result, headers.size)
        }
    }

    /**
     * Materializes the stream body while holding a slot of [BODY_STREAM_ADMISSION]
     * for the entire read.
     */
    private fun prepareRequestBody(): ByteArray? {
        // A fixed body takes precedence over bodyStream; it is checked against the limit and
        // copied.
        request.body?.let { body ->
            enforceRequestBodyLimit(body.size.toLong())
            return body.copyOf()
        }
        val producer = request.bodyStream ?: return null

        // The admission is non-blocking: when every worker slot is busy, the request fails
        // immediately instead of waiting.
        if (!BODY_STREAM_ADMISSION.tryAcquire()) {
            throw KLURLSessionResourceUnavailableException(
                "HTTP body stream worker limit reached ($MAXIMUM_BODY_STREAM_WORKERS)",
            )
        }
        var activeStream: InputStream? = null
        return try {
            val stream = producer.invoke()
            activeStream = stream
            // The stream is published so that cancel can close it and end a blocked read.
            activeBodyStream = stream
            readRequestBody(stream, MAXIMUM_REQUEST_BODY_BYTES)
        } finally {
            activeBodyStream = null
            runCatching { activeStream?.close() }
            // The slot is released and the stream closed on every exit, including a failing
            // producer or an over-limit body.
            BODY_STREAM_ADMISSION.release()
        }
    }

    private fun readFinalResponseHead(
        input: InputStream,
    ): Pair<KLURLResponse, ResponseFraming> {
        // At most eight informational responses may precede the final one.
        repeat(9) {
            val headBytes = readHeaderBlock(input, 65_536)
            // Reading any head, even an informational one, disables retries for this attempt.
            responseHeaderStarted = true
            val head = parseResponseHead(headBytes)
            if (head.statusCode == 101) {
                throw KLURLSessionProtocolException("HTTP protocol switching is unsupported")
            }
            // A 100 Continue followed by 200 takes two loop passes; a 101 fails at once, and nine
            // informational heads exhaust the loop.
            if (head.statusCode !in 100..199) {
                return KLURLResponse(
                    url = request.url,
                    statusCode = head.statusCode,
                    headers = head.headers,
                ) to determineResponseFraming(head.statusCode, head.headers)
            }
        }
        throw KLURLSessionProtocolException("Too many informational HTTP responses")
    }

    private fun determineResponseFraming(
        statusCode: Int,
        headers: Map<String, List<String>>,
    ): ResponseFraming {
        val contentLength = parseContentLength(headers)
        val transferCodings =
            headerValues(headers, "Transfer-Encoding")
                .flatMap { it.split(',') }
                .map { it.trim().lowercase() }
        val hasTransferEncoding = headerValues(headers, "Transfer-Encoding").isNotEmpty()
        // Only a single "chunked" transfer coding is supported.
        if (hasTransferEncoding && (transferCodings.size != 1 || transferCodings.single() != "chunked")) {
            throw KLURLSessionProtocolException("Unsupported HTTP Transfer-Encoding")
        }
        // HEAD requests and 1xx, 204 and 304 responses never carry a body, whatever their length
        // headers say.
        if (request.method.equals("HEAD", ignoreCase = true) ||
            statusCode in 100..199 || statusCode == 204 || statusCode == 304
        ) {
            return ResponseFraming(noBody = true)
        }
        // Chunked framing takes precedence over a Content-Length header.
        if (hasTransferEncoding) return ResponseFraming(chunked = true)
        if (contentLength != null) {
            // A declared length over the limit fails before any body byte is read.
            enforceResponseLimit(contentLength.toLong(), maximumResponseSize)
            return ResponseFraming(contentLength = contentLength)
        }
        return ResponseFraming()
    }

    private fun requestMethodCanBeReplayedAfterWrite(): Boolean {
        val method =
            request.method
                .ifBlank { "GET" }
                .uppercase()
        // Only these methods may be resent after their bytes have started going out.
        return method in setOf("GET", "HEAD", "OPTIONS")
    }

    private fun resolveAddress(host: String): InetAddress {
        // A configured resolver's first address wins; a null or empty answer falls back to the
        // system lookup.
        KLURLSession.hostResolver?.invoke(host)?.firstOrNull()?.let { return it }
        return InetAddress.getByName(host)
    }

    private fun createTLSSocket(
        tcpSocket: Socket,
        milliseconds: Int,
        caPinBox: PreparedCAPin?,
    ): SSLSocket {
        // The factory comes from the pin when one is set, otherwise from the unverified context
        // when skipCertVerify is set, otherwise from the platform default.
        val factory = caPinBox?.let(::sslSocketFactoryFor)
            ?: if (skipCertVerify) UNVERIFIED_TLS_CONTEXT.socketFactory else HttpsURLConnection.getDefaultSSLSocketFactory()
        return (
            factory.createSocket(
                tcpSocket,
                request.url.host,
                effectivePort(request.url),
                true,
            ) as SSLSocket
        ).apply {
            soTimeout = milliseconds
            // HTTPS endpoint identification checks the host name during the handshake. It is off
            // for SIGNATURE_ONLY pins and for skipCertVerify without a pin, and on in every other
            // case.
            if (caPinBox?.mode != KLURLSessionCAPinMode.SIGNATURE_ONLY && !(skipCertVerify && caPinBox == null)) {
                val parameters = sslParameters
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                sslParameters = parameters
            }
            // The handshake runs here, so certificate failures surface before any request bytes
            // are written; such a failure is also not an IOException retry case only when it is
            // not an IOException.
            startHandshake()
        }
    }

    /**
     * The timeout is clamped to at least 1 ms and at most Int.MAX_VALUE: 0 or a negative value
     * gives 1 ms, and 2.5 gives 2500 ms.
     */
    private fun timeoutMillis(): Int =
        (timeoutSeconds.coerceAtLeast(0.001) * 1_000.0)
            .toLong()
            .coerceIn(1L, Int.MAX_VALUE.toLong())
            .toInt()

    private fun prepareCAPin(): PreparedCAPin? {
        val pin = caPin ?: return null
        if (pin.certificates.isEmpty()) {
            throw KLURLSessionCertificatePinException("CA pin has no certificates")
        }
        // One DER entry may decode to several certificates; every X.509 certificate found is kept.
        val factory = CertificateFactory.getInstance("X.509")
        val certificates =
            pin.certificates.flatMap { der ->
                try {
                    factory.generateCertificates(der.inputStream())
                } catch (error: CertificateException) {
                    throw KLURLSessionCertificatePinException(
                        "pinned CA certificate did not parse",
                        error,
                    )
                }
                    .filterIsInstance<X509Certificate>()
            }
        // Entries that parse but yield no X.509 certificate still count as a failed pin.
        if (certificates.isEmpty()) {
            throw KLURLSessionCertificatePinException("pinned CA certificate did not parse")
        }
        return PreparedCAPin(pin.mode, certificates)
    }

    private fun sslSocketFactoryFor(caPinBox: PreparedCAPin): SSLSocketFactory {
        val context = SSLContext.getInstance("TLS")
        // A new context is built per connection that trusts only this pin's manager; no key
        // managers are given, so no client certificate is offered.
        context.init(
            null,
            arrayOf<TrustManager>(trustManagerFor(caPinBox)),
            SecureRandom(),
        )
        return context.socketFactory
    }

    private fun trustManagerFor(caPinBox: PreparedCAPin): X509TrustManager {
        val host = request.url.host
        return when (caPinBox.mode) {
            KLURLSessionCAPinMode.PINNED_ONLY ->
                pinnedOnlyTrustManager(caPinBox.certificates, host)
            KLURLSessionCAPinMode.SYSTEM_AND_PINNED ->
                systemAndPinnedTrustManager(caPinBox.certificates, host)
            KLURLSessionCAPinMode.SIGNATURE_ONLY ->
                signatureOnlyTrustManager(caPinBox.certificates)
        }
    }

    private fun systemAndPinnedTrustManager(
        pinnedCertificates: List<X509Certificate>,
        host: String,
    ): X509TrustManager {
        // A null trust store passed to init makes the factory use the platform default store.
        val systemManager =
            KLURLSession.systemTrustManagerForTesting
                ?: run {
                    val factory =
                        TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm(),
                        )
                    factory.init(KLURLSession.systemTrustStoreForTesting)
                    factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
                        ?: throw KLURLSessionCertificatePinException("no system trust manager")
                }
        return object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                systemManager.checkClientTrusted(chain, authType)
            }

            /**
             * The order is: a non-blank host, then the system check, then a path to a pinned CA,
             * then host coverage by the leaf. Every step must pass.
             */
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                requireHostToCheck(host)
                checkSystemServerTrusted(systemManager, chain, authType, host)
                if (!leafChainsToPinnedCA(chain.toList(), pinnedCertificates)) {
                    throw CertificateException("peer chain does not lead to the pinned CA")
                }
                requireLeafCovers(chain[0], host)
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> =
                systemManager.acceptedIssuers
        }
    }

    private fun pinnedOnlyTrustManager(
        pinnedCertificates: List<X509Certificate>,
        host: String,
    ): X509TrustManager =
        object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                throw CertificateException("client certificates are not supported")
            }

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                requireHostToCheck(host)
                val certificates = chain.toList()
                if (certificates.isEmpty()) {
                    throw CertificateException("empty certificate chain")
                }
                // Throws unless the chain validates by PKIX to a pinned certificate, or is itself
                // a single pinned certificate that is within its validity dates.
                validatesToPinnedCA(certificates, pinnedCertificates)
                requireLeafCovers(certificates[0], host)
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> =
                pinnedCertificates.toTypedArray()
        }

    private fun signatureOnlyTrustManager(
        pinnedCertificates: List<X509Certificate>,
    ): X509TrustManager =
        object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                throw CertificateException("client certificates are not supported")
            }

            // No host name is checked in this mode; only the signature links up to a pinned key
            // are checked.
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                if (!chainSignaturesLeadToPinnedCA(chain.toList(), pinnedCertificates)) {
                    throw CertificateException(
                        "peer chain signatures do not lead to the pinned CA",
                    )
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> =
                pinnedCertificates.toTypedArray()
        }

    /**
     * Verifies only each certificate signature up to the first pinned anchor, without
     * PKIX, validity-date, hostname, or name-chaining checks.
     */
    private fun chainSignaturesLeadToPinnedCA(
        chain: List<X509Certificate>,
        pinnedCertificates: List<X509Certificate>,
    ): Boolean {
        if (chain.isEmpty()) return false
        // For the chain [leaf, intermediate, root] with the intermediate pinned, anchorIndex is 1,
        // so one step checks the leaf against the intermediate; a pinned leaf gives zero steps and
        // returns true.
        val anchorIndex = chain.indexOfFirst { certificate ->
            pinnedCertificates.any { it.encoded.contentEquals(certificate.encoded) }
        }
        val steps =
            if (anchorIndex >= 0) {
                anchorIndex
            } else {
                // With no pinned certificate in the chain, the last certificate must verify under
                // some pinned key, and then every link in the chain is checked.
                val issuer = chain.last()
                val issuerVerifies =
                    pinnedCertificates.any { anchor ->
                        runCatching { issuer.verify(anchor.publicKey) }.isSuccess
                    }
                if (!issuerVerifies) return false
                chain.size - 1
            }
        for (index in 0 until steps) {
            if (runCatching { chain[index].verify(chain[index + 1].publicKey) }.isFailure) {
                return false
            }
        }
        return true
    }

    private fun requireHostToCheck(hostToCheck: String) {
        if (hostToCheck.isBlank()) {
            throw CertificateException("no host name to check the pinned chain against")
        }
    }

    /** Checks that the leaf covers the host, using the shared [KLTLS13HandshakeEngine] rules. */
    private fun requireLeafCovers(leaf: X509Certificate, hostToCheck: String) {
        if (!KLTLS13HandshakeEngine.certificateCoversHost(leaf, hostToCheck)) {
            throw CertificateException("peer certificate does not cover $hostToCheck")
        }
    }

    /**
     * Returns whether the leaf is itself pinned or a PKIX path can be built from it
     * to one of the pinned certificates, using the rest of the chain as intermediates.
     */
    private fun leafChainsToPinnedCA(
        chain: List<X509Certificate>,
        pinnedCertificates: List<X509Certificate>,
    ): Boolean {
        val leaf = chain.firstOrNull() ?: return false
        if (pinnedCertificates.any { it.encoded.contentEquals(leaf.encoded) }) return true
        return try {
            // Revocation checking is off, and the chain after the leaf serves only as candidate
            // intermediates; any build failure returns false.
            val anchors = pinnedCertificates.map { TrustAnchor(it, null) }.toSet()
            val selector = X509CertSelector().apply { certificate = leaf }
            val parameters =
                PKIXBuilderParameters(anchors, selector).apply {
                    isRevocationEnabled = false
                    addCertStore(
                        CertStore.getInstance(
                            "Collection",
                            CollectionCertStoreParameters(
                                chain.drop(1),
                            ),
                        ),
                    )
                }
            CertPathBuilder.getInstance("PKIX").build(parameters)
            true
        } catch (_: GeneralSecurityException) {
            false
        }
    }

    private fun validatesToPinnedCA(
        chain: List<X509Certificate>,
        pinnedCertificates: List<X509Certificate>,
    ) {
        // A lone pinned certificate is accepted after only a validity-date check.
        if (
            chain.size == 1 && pinnedCertificates.any { it.encoded.contentEquals(chain[0].encoded) }
        ) {
            chain[0].checkValidity()
            return
        }
        // A trailing pinned certificate is dropped because the PKIX path given to the validator
        // must not contain its trust anchor; [leaf, pinned] leaves the path [leaf].
        val presentedChain =
            if (
                chain.size > 1 &&
                    pinnedCertificates.any { it.encoded.contentEquals(chain.last().encoded) }
            ) {
                chain.dropLast(1)
            } else {
                chain
            }
        val anchors = pinnedCertificates.map { TrustAnchor(it, null) }.toSet()
        val parameters =
            PKIXParameters(anchors).apply {
                isRevocationEnabled = false
            }
        try {
            val factory = CertificateFactory.getInstance("X.509")
            val certificatePath = factory.generateCertPath(presentedChain)
            CertPathValidator.getInstance("PKIX").validate(certificatePath, parameters)
        } catch (error: CertPathValidatorException) {
            throw CertificateException("peer chain does not validate to the pinned CA", error)
        } catch (error: InvalidAlgorithmParameterException) {
            throw CertificateException("failed to validate the pinned CA chain", error)
        }
    }

    /**
     * Builds the trust manager from the current caPin without dialing; returns null when no pin is
     * set.
     */
    internal fun caPinTrustManagerForTesting(): X509TrustManager? =
        prepareCAPin()?.let(::trustManagerFor)

    private fun closeResources() {
        // The body stream is closed on a separate executor so that a close which blocks does not
        // stall cancel or completion.
        activeBodyStream?.let { stream ->
            activeBodyStream = null
            BODY_STREAM_CLOSE_EXECUTOR.execute { runCatching { stream.close() } }
        }
        // Closing the socket makes a connect or read blocked in the task coroutine fail, which is
        // how cancel and the watchdog stop the I/O.
        runCatching { socket?.close() }
        socket = null
    }

    private companion object {
        /**
         * Two attempts mean at most one retry, taken only under the conditions checked in execute.
         */
        const val MAXIMUM_REQUEST_ATTEMPTS = 2
    }

}
