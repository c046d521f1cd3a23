/*
 * Presents a TCP-style byte stream carried over signed HTTP exchanges. Written bytes are cut into
 * POST upload chunks at increasing offsets. Received bytes arrive on a GET download that is
 * reissued from the last received offset, and acknowledgement and close requests report progress
 * to the node. Public calls only dispatch onto the serial queue mq, timers are scheduled on that
 * same queue, and the carrier and every exchange are handed mq too. A session moves from Idle
 * through Connecting to Ready, may linger while its final upload and download finish, and ends
 * Closed; the carrier is invalidated once farewell exchanges finish or time out. Companion
 * counters share a download window budget and an upload memory budget among all sockets.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import java.util.Arrays
import java.util.IdentityHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.pow
import kotlin.random.Random

/**
 * Acts as the socket for its delegate, as the delegate of every exchange it builds (status, body,
 * finish and leave-line callbacks), and as an upload queue whose backlog size is published through
 * queuedUploadBytes.
 */
class KLMonoHTTPSocket(initConfig: KLMonoConfig) : KLTCPBaseSocket(),
    KLMonoExchangeDelegate,
    KLMonoUploadQueue {

    /**
     * Idle until connect, Connecting until the carrier is prepared, Ready while the application
     * reads and writes, Lingering after a graceful close while the upload tail and the download
     * finish, and Closed for good. Every transition moves forward only; nothing returns to an
     * earlier state.
     */
    enum class State {
        Idle,
        Connecting,
        Ready,
        Lingering,
        Closed,
    }

    /**
     * When set before connect, connectNow builds the carrier with this instead of choosing the
     * HTTP/2 or HTTP/1 carrier itself.
     */
    @Volatile
    internal var carrierFactory: ((KLMonoConfig, String, Int, KLSharedSerialQueue) -> KLMonoCarrier)? = null
    /**
     * Handed only to the built-in carriers; ignored when carrierFactory is set.
     */
    @Volatile
    var socketFactory: (() -> KLTCPBaseSocket?)? = null
    @Volatile
    var routeKey: String? = null

    /**
     * Read from here for the whole session, so every setting (TLS, keys, limits, timeouts) comes
     * from the value taken at construction.
     */
    private val config: KLMonoConfig = initConfig.copy()
    /**
     * Serial queue that runs all session work; a failure reported by the queue goes to
     * queueFailed, which ends the session with a Protocol error.
     */
    private val mq = KLSharedSerialQueue("KLMonoHTTPSocket") { failure -> queueFailed(failure) }

    /**
     * The state and the host and port are volatile because isClosed, host and port are read
     * without going through mq.
     */
    @Volatile private var state: State = State.Idle
    @Volatile private var hostValue: String = ""
    @Volatile private var portValue: Int = 0
    /**
     * Value of the Host header on every request; computed once in connectNow.
     */
    private var authority: String = ""
    /**
     * Five random lowercase letters and digits, used only to tell sessions apart in log lines.
     */
    internal val tag: String = randomTag()

    /**
     * Random token chosen at connect; it is signed into every request and picks each request's
     * path through config.pathForSessionID.
     */
    @Volatile
    var sessionID: String? = null
        private set
    @Volatile
    private var carrier: KLMonoCarrier? = null

    /**
     * Set the first time exchangeFor builds a request; decides whether closing or failing sends a
     * Close exchange to the node.
     */
    private var sessionStarted: Boolean = false
    /**
     * Becomes true when the node confirms an upload chunk or accepts a download. Until then at
     * most one upload chunk is in flight, no acks are sent, and repeated unsigned 404s can end the
     * session.
     */
    private var sessionConfirmed: Boolean = false
    /**
     * Guarantees tcpSocketDidClose reaches the delegate at most once, whichever of close, linger
     * or failure comes first.
     */
    private var disconnectNotified: Boolean = false
    /**
     * One entry per accepted write, holding its size and tag, released in order as
     * tcpSocketDidWrite once the upload backlog fits its limit.
     */
    private val owedWrites: ArrayDeque<Pair<Int, Int?>> = ArrayDeque()
    /**
     * Bytes handed to write but not yet cut into a chunk. It is raised on the caller's thread
     * before dispatch and lowered on the queue, when bytes become a chunk or are dropped.
     */
    private val queuedUploadCounter = AtomicLong(0)

    override val queuedUploadBytes: Long get() = queuedUploadCounter.get()
    override val host: String get() = hostValue
    override val port: Int get() = portValue
    /**
     * Lingering counts as closed, because the application has already been told the socket closed
     * when lingering begins.
     */
    override val isClosed: Boolean get() = (state == State.Lingering || state == State.Closed)

    /**
     * Bytes written by the application and not yet cut into an upload chunk.
     */
    private val upPending: KLMonoByteQueue = KLMonoByteQueue()
    /**
     * Chunks sent but not yet confirmed, in the order their indexes were assigned; each stays here
     * across retries until the node confirms it.
     */
    private val upChunks: ArrayList<UploadChunk> = ArrayList()
    /**
     * Sum of the data sizes of the chunks in upChunks; together with upPending it forms the
     * backlog that holds back write callbacks.
     */
    private var upRetainedBytes: Long = 0
    /**
     * The amount this socket last added to the shared uploadHeld counter, so accountUpload can
     * apply only the difference.
     */
    private var uploadCounted: Long = 0
    /**
     * Stream offset and index given to the next chunk; both only grow.
     */
    private var upNextOffset: Long = 0
    private var upNextIndex: Long = 0
    /**
     * Scheduled keeps at most one coalesce timer pending. Due lets the pump pass after that timer
     * fires, so a short tail is sent instead of being held again.
     */
    private var upCoalesceScheduled: Boolean = false
    private var upCoalesceDue: Boolean = false
    /**
     * Requested is set on entering linger. Queued is set once the chunk carrying fin exists.
     * Confirmed is set once the node accepts that chunk, which is one of the two conditions for
     * leaving linger.
     */
    private var upFinRequested: Boolean = false
    internal var upFinConfirmed: Boolean = false
    private var upFinQueued: Boolean = false
    private var upChunkCeiling: Int = CONSTRAINED_CHUNK_BYTES   // per-chunk size ceiling, adapted to how fast chunks are answered

    /**
     * The download exchange currently open, or null between attempts and while a retry waits.
     */
    private var down: KLMonoExchange? = null
    /**
     * Downloaded bytes waiting for the application's next read.
     */
    private val inbound: KLMonoByteQueue = KLMonoByteQueue()

    class InboundRun(val exchange: KLMonoExchange, var length: Long)   // what each inbound run belongs to, so stream flow control can count only queued stream bytes
    private val inboundRuns: ArrayDeque<InboundRun> = ArrayDeque()
    private var downWindow: Long = WINDOW_FLOOR      // current receive window granted to the download
    /**
     * Window actually given to the open download stream. It is downWindow minus bytes still queued
     * from earlier exchanges, but never below WINDOW_FLOOR.
     */
    private var downStreamWindow: Long = WINDOW_FLOOR
    /**
     * Volatile copy of downWindow, readable from outside the queue for tests.
     */
    @Volatile private var downWindowView: Long = WINDOW_FLOOR
    /**
     * Offset of the next byte expected from the node; each new GET starts here, so a retry resumes
     * where the last one stopped.
     */
    private var downReceived: Long = 0
    /**
     * Bytes handed to the reader, or discarded while lingering. Acks report this offset.
     */
    private var downConsumed: Long = 0
    /**
     * Window shrinkage still counted in the shared windowGranted budget, because the open download
     * may already have been allowed to send into it; it is returned as bytes are consumed or the
     * download ends.
     */
    private var downWindowOwed: Long = 0
    /**
     * Consecutive download failures, and when they began; both feed the backoff and the retry
     * budget, and both are reset by any received byte.
     */
    private var downFailures: Int = 0
    private var downFailingSince: Double = 0.0
    /**
     * While true, startDownload does nothing, so the backoff timer stays the only path that
     * reopens the download.
     */
    private var downRetryScheduled: Boolean = false
    /**
     * Start of the current one-second epoch and the bytes the reader took in it, which drive
     * window growth. downLastFastAt is when growth last triggered; after WINDOW_KEEP_SECONDS
     * without growth the window falls back to the floor.
     */
    private var downEpochStart: Double = 0.0
    private var downTakenInEpoch: Long = 0
    private var downLastFastAt: Double = 0.0

    /**
     * The acknowledgement exchange in flight; at most one at a time.
     */
    private var ack: KLMonoExchange? = null
    /**
     * Highest download offset the node is known to have accepted as acknowledged, raised by
     * confirmed acks, by piggybacked ack offsets and by GET offsets.
     */
    private var ackedOffset: Long = 0
    private var ackRetryScheduled: Boolean = false
    private var ackFailures: Int = 0
    /**
     * Guards the single final acknowledgement sent with fin when the download completes.
     */
    private var finalAckSent: Boolean = false

    /**
     * End state from the node's X-End header, kept once the node reports the stream finished; its
     * finalOffset bounds every later byte.
     */
    private var end: KLMonoEndState? = null
    internal var downComplete: Boolean = false

    /**
     * True while the inbound buffer is too full. No new GET is opened then, the open one is paused
     * at the carrier, and its stall deadline is suspended.
     */
    private var readPaused: Boolean = false
    /**
     * Set by read(); each pending read gets at most one delivery of up to DELIVERY_BLOCK_BYTES.
     */
    private var appReadPending: Boolean = false
    private var eofDelivered: Boolean = false

    /**
     * Time of the last confirmed progress; retry budgets are measured from the later of this and
     * the first failure.
     */
    private var lastProgressAt: Double = 0.0
    /**
     * Unsigned 404s counted in the Mango dialect, with the time of the first, to tell bad
     * credentials from transient errors before the session is confirmed.
     */
    private var firstUnsigned404At: Double = 0.0
    private var unsigned404s: Int = 0
    /**
     * One timer covers every watched exchange. watchdogFiresAt holds its deadline, and 0.0 means
     * no timer is armed.
     */
    private var watchdog: ScheduledFuture<*>? = null
    private var watchdogFiresAt: Double = 0.0
    /**
     * Keeps at most one keep-alive ack timer pending while reads are paused.
     */
    private var keepAliveScheduled: Boolean = false

    /**
     * In the Mango dialect, uploads piggyback ack offsets, the first chunk must carry a signed
     * connect status, and a signed 404 means the session is gone.
     */
    private val mango: Boolean = (config.dialect == KLMonoDialect.Mango)
    /**
     * Derived from the session token by the signing keys at connect; a null hint stops the session
     * before any request.
     */
    private var hint: String? = null

    /**
     * The amount this socket last added to the shared inboundHeld counter; inboundView mirrors the
     * inbound size for tests.
     */
    private var inboundCounted: Long = 0
    /**
     * Captured from the carrier at connect. When false, every receive-window step is skipped and
     * the pause threshold comes from config.inboundBufferLimit.
     */
    private var carrierWindows: Boolean = false
    @Volatile private var inboundView: Long = 0

    /**
     * Whether this socket is counted in the shared windowGrowers total that divides the window
     * budget.
     */
    private var downIsGrower: Boolean = false
    /**
     * Makes carrier invalidation and the release from the lingering set happen once.
     */
    private var carrierReleased: Boolean = false
    /**
     * Final ack and Close exchanges sent after the stream ended, compared by identity. Their
     * status callbacks are ignored, and the carrier is kept until all of them finish or the
     * farewell timeout clears them.
     */
    private val farewells: IdentityHashMap<KLMonoExchange, Unit> = IdentityHashMap()

    /**
     * Set once the chunk at offset 0 is confirmed; read through streamAccepted from any thread.
     */
    private val streamAcceptedFlag: AtomicBoolean = AtomicBoolean(false)
    companion object {
        private const val DELIVERY_BLOCK_BYTES = 131072                         // most handed to the reader at once
        private const val CONSTRAINED_CHUNK_BYTES = 65536                       // smallest upload chunk ceiling
        private const val EMPTY_DOWNLOAD_MINIMUM_SECONDS = 1.0                  // an empty download ending sooner is retried with backoff
        // Before confirmation, the session fails on unsigned 404s only when there have been at
        // least three and at least five seconds have passed since the first.
        private const val UNCONFIRMED_UNSIGNED_404_MINIMUM = 3
        private const val UNCONFIRMED_UNSIGNED_404_WINDOW_SECONDS = 5.0
        private const val FAREWELL_TIMEOUT_SECONDS = 5.0                       // how long farewell exchanges may hold the carrier
        // An upload's stall timeout grows by its body size divided by this rate, up to
        // UPLOAD_STALL_CEILING_SECONDS.
        private const val UPLOAD_FLOOR_BYTES_PER_SECOND = 4096.0
        private const val UPLOAD_STALL_CEILING_SECONDS = 30.0
        // The reader must take half the window within one such epoch for the window to grow.
        private const val WINDOW_EPOCH_SECONDS = 1.0
        private const val WINDOW_FLOOR = 65535L
        // A window that has not triggered growth for this long falls back to WINDOW_FLOOR when the
        // next download opens.
        private const val WINDOW_KEEP_SECONDS = 10.0

        // Added to wall-clock seconds for request expiries, so tests can skew the clock.
        @Volatile
        private var clockOffsetSecondsForTesting: Long = 0

        // A value of zero or below means the default budget applies.
        @Volatile
        private var windowBudgetOverride: Long = 0

        @Volatile
        private var uploadBudgetOverride: Long = 0

        // Android runtimes get smaller shared budgets: 4 MiB of download window and 3 MiB of
        // upload memory, against 64 MiB and 24 MiB elsewhere.
        private val android = KLXHTTPUploader.isAndroidRuntime()
        private val WINDOW_BUDGET_BYTES: Long = if (android) 4 * 1024 * 1024L else 64 * 1024 * 1024L
        private val UPLOAD_BUDGET_BYTES: Long = if (android) 3 * 1024 * 1024L else 24 * 1024 * 1024L

        // Process-wide totals summed over all sockets: unread inbound bytes, retained upload
        // bytes, granted download window and sockets currently growing their window.
        private val inboundHeld: AtomicLong = AtomicLong(0)
        private val uploadHeld: AtomicLong = AtomicLong(0)
        private val windowGranted: AtomicLong = AtomicLong(0)
        private val windowGrowers: AtomicLong = AtomicLong(0)
        // Holds sockets from linger or close until their carrier is released, so they stay
        // reachable while farewells are in flight; guarded by synchronizing on the map itself.
        private val lingering = IdentityHashMap<KLMonoHTTPSocket, Unit>()

        fun inboundBytesHeld(): Long = inboundHeld.get()
        fun uploadBytesHeld(): Long = uploadHeld.get()
        fun downloadWindowsGranted(): Long = windowGranted.get()

        private fun randomTag(): String {
            val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
            return (1..5).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
        }

        private fun retain(socket: KLMonoHTTPSocket) {
            synchronized(lingering) { lingering.put(socket, Unit) }
        }
        private fun release(socket: KLMonoHTTPSocket): Unit? {
            return synchronized(lingering) { lingering.remove(socket) }
        }
        fun lingeringSessionCount(): Int = synchronized(lingering) { lingering.size }

        // Whole Unix seconds, rounded down, plus the test offset; used for request expiry times.
        private fun wireNowSeconds(): Long = Math.floorDiv(System.currentTimeMillis(), 1000L) + getClockOffsetSecondsForTesting()

        // Compare-and-set loop that takes either the whole amount or nothing. For example, with a
        // 4194304-byte budget and 4100000 held, asking for 200000 would reach 4300000, so it fails
        // and leaves the counter unchanged.
        private fun reserveWindow(wanted: Long, budget: Long): Boolean {
            while (true) {
                val held = windowGranted.get()
                if (held + wanted > budget)
                    return false
                if (windowGranted.compareAndSet(held, held + wanted)) {
                    return true
                }
            }
        }

        internal fun setBudgetsForTesting(window: Long, upload: Long) {
            windowBudgetOverride = window
            uploadBudgetOverride = upload
        }

        internal fun setClockOffsetSecondsForTesting(offset: Long) {
            clockOffsetSecondsForTesting = offset
        }

        internal fun getClockOffsetSecondsForTesting(): Long = clockOffsetSecondsForTesting

        fun downloadWindowBudget(): Long = windowBudgetOverride.takeIf { it > 0 }
            ?: WINDOW_BUDGET_BYTES
        fun uploadBudget(): Long = uploadBudgetOverride.takeIf { it > 0 }
            ?: UPLOAD_BUDGET_BYTES
    }

    internal fun downloadWindowForTesting(): Long = downWindowView
    internal fun inboundHeldForTesting(): Long = inboundView

    override val streamAccepted: Boolean get() = streamAcceptedFlag.get()

    /**
     * One POST body fixed at its index and offset, kept until confirmed so retries resend
     * identical data. exchange is null between attempts, and failures and failingSince feed the
     * chunk's own backoff and retry budget.
     */
    class UploadChunk(val index: Long, val offset: Long, val data: ByteArray, val fin: Boolean) {
        var exchange: KLMonoExchange? = null
        var failures: Int = 0
        var failingSince: Double = 0.0
        var retryScheduled: Boolean = false
    }

    override val sourceIPAddress: String? get() = carrier?.addressSocket?.sourceIPAddress

    override val sourceAddressIsInsideTunnel: Boolean get() = carrier?.addressSocket?.sourceAddressIsInsideTunnel ?: false

    /**
     * Only host and port are taken from these arguments; TLS, the server name and ALPN come from the config.
     */
    override fun connect(host: String, port: Int, useTLS: Boolean, tlsServerName: String?, skipCertVerification: Boolean, alpn: List<String>) {
        mq.dispatch { connectNow(host, port) }
    }

    /**
     * The length is ignored: each call marks one pending read, answered with at most
     * DELIVERY_BLOCK_BYTES through tcpSocketDidRead.
     */
    override fun read(len: Long?) {
        mq.dispatch { readNow() }
    }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    /**
     * The buffer is not filled; data arrives through the delegate as with read(len).
     */
    override fun read(toData: ByteArray) {
        read(null)
    }

    override fun write(data: ByteArray, tag: Int?) {
        // An empty write is dropped without a tcpSocketDidWrite callback.
        if (data.isEmpty()) {
            return
        }
        // The copy lets the caller reuse its array. Counting before dispatch makes
        // queuedUploadBytes include the bytes at once.
        val bytes = Arrays.copyOf(data, data.size)
        queuedUploadCounter.addAndGet(bytes.size.toLong())
        mq.dispatch { writeNow(bytes, tag) }
    }

    override fun close() {
        mq.dispatch { closeNow() }
    }

    override fun closeAfterWriting() {
        mq.dispatch { closeAfterWritingNow() }
    }

    private fun connectNow(host: String, port: Int) {
        // Only the first connect on an Idle socket takes effect; later calls are ignored.
        if (state != State.Idle) {
            return
        }

        state = State.Connecting
        hostValue = host
        portValue = port
        // The server name falls back to the host. A colon marks an IPv6 literal and gets brackets,
        // and the port is left out when it is the default for the scheme. Example: no server name,
        // host ::1, port 8443 with TLS gives [::1]:8443.
        val tlsName = config.serverName?.takeIf { it.isNotEmpty() } ?: host
        val hostHeader = if (tlsName.contains(":")) "[$tlsName]" else tlsName
        authority = if ((config.useTLS && port == 443) || (!config.useTLS && port == 80))
            hostHeader
        else
            "$hostHeader:$port"

        val token = KLMonoCodec.randomToken()
        sessionID = token
        val signingKeys = config.keys
        if (signingKeys != null) {
            hint = signingKeys.hintForSessionID(token)
        } else {
            hint = null
        }

        val signer = signingKeys
        // Missing keys or a key set that cannot derive a hint end the session before any request;
        // sessionStarted is still false, so no Close is sent.
        if (signer == null || hint == null) {
            failWithError(error(KLMonoTransportException.Code.Connect, "mono: the keys cannot make a user hint"))
            return
        }

        // An injected factory wins. Otherwise TLS without forceHTTP1 uses the HTTP/2 carrier, and
        // everything else uses the HTTP/1 carrier.
        val carrierFactory = carrierFactory
        val instance: KLMonoCarrier = if (carrierFactory != null) {
            carrierFactory(config, host, port, mq)
        } else if (config.useTLS && !config.forceHTTP1) {
            KLMonoH2Carrier(config, host, port, mq, socketFactory, routeKey)
        } else {
            KLMonoH1Carrier(config, host, port, mq, socketFactory, routeKey)
        }

        carrier = instance
        carrierWindows = instance.windowsDownloads
        // the connection must be ready within the connect timeout, or the request stall timeout when none is set
        val connectAllowance = config.connectTimeout.takeIf { it > 0 } ?: config.requestStallTimeout
        // The timer acts only if the session is still Connecting when it fires.
        after(connectAllowance) { connectTimedOut() }
        // The token is passed through only for the connected log line; state checks decide whether
        // the callback still matters.
        instance.prepare { error ->
            connectCompleted(token, error)
        }
    }

    private fun connectTimedOut() {
        if (state != State.Connecting) {
            return
        }
        failWithError(error(KLMonoTransportException.Code.Connect, "mono: the node did not answer the connection in time"))
    }

    private fun connectCompleted(sessionToken: String, error: Exception?) {
        // Ignores a late callback after the connect timeout or a close has already moved the state
        // on.
        if (state != State.Connecting) {
            return
        }

        if (error != null) {
            failWithError(KLMonoTransportException(KLMonoTransportException.Code.Connect, "mono: could not connect to the node", cause = error))
            return
        }

        state = State.Ready
        // Starting the progress clock here makes the first retry budgets count from the
        // connection, not from object creation.
        lastProgressAt = now()

        val logManager = KLLogManager
        // Logging is built lazily and only when the file log level admits the message and some log
        // section is enabled; every log call in this class uses the same two checks.
        if (KLLogLevel.Developing.priority <= logManager.fileLogLevel.priority) {
            if (logManager.logSection != KLLogSection.None.mask) {
                logManager.logFromCaller({
                    "[mono $tag] session ${sessionToken.take(8)} connected"
                }, KLLogLevel.Developing)
            }
        }

        // The delegate hears of the connection before the first GET is opened and any queued
        // upload is pumped.
        delegate?.tcpSocketDidConnect(this)
        startDownload()
        pumpUploads()
    }

    private fun writeNow(data: ByteArray, tag: Int?) {
        // Bytes that reach the queue before Ready, or after the session left Ready, are dropped;
        // only their count is taken back, and no write callback follows.
        if (state != State.Ready) {
            queuedUploadCounter.addAndGet(-data.size.toLong())
            return
        }
        upPending.append(data)
        owedWrites.addLast(Pair(data.size, tag))
        pumpUploads()
    }

    private fun readNow() {
        // Reads outside Ready are ignored, so no read is left pending across linger or close.
        if (state != State.Ready) {
            return
        }
        appReadPending = true
        deliverInbound()
    }

    private fun closeNow() {
        if (state == State.Closed || state == State.Lingering) {
            return
        }
        // The delegate is told first; a Close exchange goes out only if some request was already
        // built.
        notifyDisconnect(null)
        finishSession(sendClose = sessionStarted)
    }

    private fun closeAfterWritingNow() {
        if (state == State.Closed || state == State.Lingering) {
            return
        }
        notifyDisconnect(null)
        // Outside Ready, which here means Idle or Connecting, there is no upload to finish.
        if (state != State.Ready) {
            // no session to linger on
            finishSession(sendClose = sessionStarted)
        } else {
            enterLinger()
        }
    }

    /**
     * Cuts pending bytes into chunks and sends them until a limit stops it. The limits are: before
     * confirmation only one chunk may be in flight; in-flight chunks are capped by
     * maxInflightUploads; and the index distance from the oldest unconfirmed chunk is capped by
     * uploadSpan, so one slow chunk stops new ones even with free slots. It then updates the
     * shared upload count and releases write callbacks.
     */
    private fun pumpUploads() {
        if (!isOpen()) {
            return
        }

        val chunkCap = chunkLimit()
        while (true) {
            val hasBytes = upPending.size > 0
            // With fin requested and nothing left to send, one empty chunk still has to carry fin.
            val needEmptyFin = upFinRequested && !upFinQueued
            if (!hasBytes && !needEmptyFin) {
                upCoalesceDue = false
                break
            }
            if (!sessionConfirmed && !upChunks.isEmpty()) {
                break
            }

            if (upChunks.size >= config.maxInflightUploads.coerceAtLeast(1)) {
                break
            }
            if (!upChunks.isEmpty()) {
                val spanBase = upChunks.first().index
                if (upNextIndex - spanBase >= config.uploadSpan.coerceAtLeast(1)) {
                    break
                }
            }

            // A tail smaller than one chunk waits for more bytes while other chunks are in flight,
            // unless fin is requested or the coalesce timer already fired. Example: chunkCap
            // 65536, 1000 bytes pending, one chunk unconfirmed and a positive delay arm the timer
            // and stop the pump.
            if (upPending.size < chunkCap && !upChunks.isEmpty() && !upFinRequested && config.uploadCoalesceDelay > 0 && !upCoalesceDue) {
                scheduleCoalesce()
                break
            }

            upCoalesceDue = false
            val chunkData = upPending.take(chunkCap)
            queuedUploadCounter.addAndGet(-chunkData.size.toLong())
            // Fin rides on the chunk that drains upPending, so it is always the last chunk.
            val isFin = (upFinRequested && upPending.size == 0L)
            val chunk = UploadChunk(upNextIndex, upNextOffset, chunkData, isFin)
            upNextIndex += 1
            upNextOffset += chunkData.size.toLong()
            upRetainedBytes += chunkData.size.toLong()
            if (isFin) {
                upFinQueued = true
            }
            upChunks.add(chunk)
            sendChunk(chunk)
        }

        accountUpload()
        releaseOwedWrites()
    }

    private fun scheduleCoalesce() {
        if (upCoalesceScheduled) {
            return
        }
        upCoalesceScheduled = true
        // When the timer fires, the due flag lets the next pump send the short tail.
        after(config.uploadCoalesceDelay) {
            upCoalesceScheduled = false
            upCoalesceDue = true
            pumpUploads()
        }
    }

    private fun sendChunk(chunk: UploadChunk) {
        // Every attempt gets a freshly signed exchange, while the chunk keeps its offset and data.
        val ex = exchangeFor(op = KLMonoOp.Up, offset = chunk.offset, fin = chunk.fin, body = chunk.data)
        chunk.exchange = ex
        send(ex)
    }

    private fun send(exchange: KLMonoExchange) {
        val ca = carrier
        // An exchange the carrier queues instead of putting on the wire is marked inLine, and the
        // watchdog ignores it until monoExchangeDidLeaveLine. sentAt later measures how long a
        // chunk took to be answered.
        exchange.inLine = if (ca != null) ca.queuesExchange(exchange) else false
        exchange.sentAt = now()
        carrier?.sendExchange(exchange)
        watchExchange(exchange)
    }

    /**
     * Builds and signs one request: a GET for Down, and a POST for Up, Ack and Close, with a body
     * only for Up. Mango uploads carry the consumed download offset when it is past ackedOffset,
     * and -1 otherwise. If signing yields null this throws: the Close in finishSession catches it,
     * and other callers let it leave the queued work. sessionStarted is set only after the
     * exchange is fully built.
     */
    private fun exchangeFor(op: KLMonoOp, offset: Long, fin: Boolean, body: ByteArray?): KLMonoExchange {
        val method = if (op == KLMonoOp.Down) "GET" else "POST"
        val modeToken = if (op == KLMonoOp.Down) config.downloadModeToken() else "-"
        val lifetime = config.expiryLifetime.toLong()
        val expiry = wireNowSeconds() + lifetime
        val requestBody = if (op == KLMonoOp.Up) (body ?: ByteArray(0)) else null
        val session = sessionID.orEmpty()
        val ackOffset = if (mango && op == KLMonoOp.Up && downConsumed > ackedOffset) downConsumed else -1L
        val signed = KLMonoCodec.signedRequest(
            config.keys,
            method,
            config.pathForSessionID(session, op),
            session,
            hint,
            op,
            offset,
            fin,
            requestBody,
            modeToken,
            expiry,
            KLMonoCodec.randomToken(),
            ackOffset
        ) ?: throw IllegalStateException("mono: a request could not be signed")

        val headers = mutableMapOf<String, String>()
        headers["Host"] = authority
        // Every POST states Content-Length, 0 when it has no body.
        if (op != KLMonoOp.Down) {
            headers["Content-Length"] = (requestBody?.size ?: 0).toString()
        }
        if (op == KLMonoOp.Up) {
            headers["Content-Type"] = "application/octet-stream"
        }

        val httpRequest = KLXHTTPRequest(
            method,
            signed.requestTarget,
            headers,
            if (op == KLMonoOp.Up) requestBody else null,
            false
        )
        // Content-Length is kept on HTTP/2 as well, zero-length POSTs included
        httpRequest.keepsContentLengthOnHTTP2 = true
        val ex = KLMonoExchange(op, signed, httpRequest, mq)
        ex.delegate = this
        val signingKeys = config.keys
        // re-signs a request whose expiry would pass before it is sent
        ex.signatureRenewal = { current: KLMonoSignedRequest ->
            val renewedExpiry = wireNowSeconds() + lifetime
            if (renewedExpiry <= current.expiry) {
                current
            } else {
                KLMonoCodec.signedRequestByRenewing(current, signingKeys, renewedExpiry, KLMonoCodec.randomToken())
            }
        }
        ex.offset = offset
        ex.fin = fin
        ex.startedAt = now()
        ex.lastActivityAt = ex.startedAt
        sessionStarted = true
        return ex
    }

    override fun monoExchangeDidReceiveStatus(exchange: KLMonoExchange, status: Int, headers: Map<String, String>) {
        // Farewell status lines are ignored, and so are answers to exchanges that were already
        // settled or replaced.
        if (farewells.containsKey(exchange)) {
            return
        }
        if (state == State.Closed || exchange.settled || !exchangeIsCurrent(exchange)) {
            return
        }

        exchange.headReceived = true
        exchange.lastActivityAt = now()
        val signingKeys = config.keys
        // Without keys no status can be verified, so the answer is left unhandled and the
        // exchange's finish or the watchdog decides its fate.
        if (signingKeys == null) {
            return
        }

        // Both 200 and 409 must carry a valid x-auth for this request's nonce; a forged or missing
        // one is retried like a transport failure instead of trusted.
        if (status == 200 || status == 409) {
            val encdEndHeader = headers["x-end"]
            val authed = KLMonoCodec.verifyResponseAuth(headers["x-auth"], signingKeys, exchange.signedRequest.nonce, status, encdEndHeader)
            if (!authed) {
                attemptFailed(exchange, "unauthenticated $status")
                return
            }

            if (status == 409) {
                exchange.settled = true
                failWithError(error(KLMonoTransportException.Code.Conflict, "mono: the node refused $exchange as conflicting"))
                return
            }

            // A download is accepted only when X-End opens and is not a connect-status record.
            if (exchange.op == KLMonoOp.Down) {
                val endState = KLMonoCodec.openEnd(encdEndHeader, signingKeys, exchange.signedRequest.nonce, status)
                if (endState == null || endState.kind == KLMonoEndKind.ConnectStatus) {
                    attemptFailed(exchange, "X-End does not open")
                    return
                }
                downloadAccepted(exchange, endState)
                return
            }

            // The first Mango upload must carry an ok connect status. Any other result refuses the
            // stream through failWithResult, which ends the session without a Close.
            if (exchange.op == KLMonoOp.Up && mango && exchange.offset == 0L) {
                val statusEnd = KLMonoCodec.openEnd(encdEndHeader, signingKeys, exchange.signedRequest.nonce, status)
                if (statusEnd == null || statusEnd.kind != KLMonoEndKind.ConnectStatus) {
                    attemptFailed(exchange, "the connect status does not open")
                    return
                }
                if (statusEnd.result != "ok") {
                    exchange.settled = true
                    failWithResult(statusEnd.result ?: "", true)
                    return
                }
            }

            when (exchange.op) {
                KLMonoOp.Up -> chunkConfirmed(exchange)
                KLMonoOp.Ack -> ackConfirmed(exchange)
                KLMonoOp.Down, KLMonoOp.Close -> return
            }
            return
        }

        when (status) {
            // In Mango, a signed 404 ends the session at once. An unsigned one is retried, unless
            // the session is unconfirmed and the count threshold and the time window are both met.
            // Example: unsigned 404s at 0 s, 2 s and 6 s end it on the third, because 6 − 0 ≥ 5;
            // 404s at 0 s, 1 s and 2 s keep retrying.
            404 -> {
                if (mango) {
                    val mangoAuth = KLMonoCodec.verifyResponseAuth(headers["x-auth"], signingKeys, exchange.signedRequest.nonce, status, headers["x-end"])
                    if (mangoAuth) {
                        exchange.settled = true
                        carrier?.cancelExchange(exchange)
                        val logManager = KLLogManager
                        if (KLLogLevel.Warning.priority <= logManager.fileLogLevel.priority) {
                            if (logManager.logSection != KLLogSection.None.mask) {
                                logManager.logFromCaller({
                                    "[mono " + tag + "] " + exchange.toString() + " got a signed 404: the session is gone"
                                }, KLLogLevel.Warning)
                            }
                        }
                        failWithError(error(KLMonoTransportException.Code.UnknownSession, "mono: the node no longer knows this session (it may have restarted)"))
                        return
                    }
                    val now = now()
                    unsigned404s += 1
                    if (unsigned404s == 1) {
                        firstUnsigned404At = now
                    }
                    if (!sessionConfirmed && unsigned404s >= UNCONFIRMED_UNSIGNED_404_MINIMUM && now - firstUnsigned404At >= UNCONFIRMED_UNSIGNED_404_WINDOW_SECONDS) {
                        exchange.settled = true
                        carrier?.cancelExchange(exchange)
                        val logManager = KLLogManager
                        if (KLLogLevel.Warning.priority <= logManager.fileLogLevel.priority) {
                            if (logManager.logSection != KLLogSection.None.mask) {
                                logManager.logFromCaller({
                                    "[mono $tag] ${exchange.toString()}: $unsigned404s unsigned 404s over ${(now - firstUnsigned404At).toLong()} s before the session was confirmed; credentials, path or clock are wrong"
                                }, KLLogLevel.Warning)
                            }
                        }
                        failWithError(error(KLMonoTransportException.Code.UnknownSession, "mono: the node answered 404 -- check the keys, the path and this device's clock"))
                        return
                    }
                    attemptFailed(exchange, "unsigned 404")
                    return
                }
            }
            // Gateway errors are retried with backoff, the same as a lost connection.
            502, 503, 504 -> { attemptFailed(exchange, "status $status"); return }
        }

        // Every other status ends the session: 404 outside Mango as UnknownSession, and the rest
        // as Rejected.
        exchange.settled = true
        carrier?.cancelExchange(exchange)
        val logManager = KLLogManager
        when (status) {
            404 -> {
                if (KLLogLevel.Warning.priority <= logManager.fileLogLevel.priority) {
                    if (logManager.logSection != KLLogSection.None.mask) {
                        logManager.logFromCaller({
                            val qualifier = if (sessionConfirmed) "" else "; credentials, path or clock are wrong, or the node restarted"
                            "[mono " + this.tag + "] " + exchange.toString() + " got 404" + qualifier
                        }, KLLogLevel.Warning)
                    }
                }
                failWithError(error(KLMonoTransportException.Code.UnknownSession, if (sessionConfirmed) "mono: the node no longer knows this session (it may have restarted)" else "mono: the node answered 404 -- check the keys, the path and this device's clock"))
            }

            else -> {
                if (KLLogLevel.Warning.priority <= logManager.fileLogLevel.priority) {
                    if (logManager.logSection != KLLogSection.None.mask) {
                        logManager.logFromCaller({
                            "[mono " + tag + "] " + exchange.toString() + " refused with status $status"
                        }, KLLogLevel.Warning)
                    }
                }
                failWithError(error(KLMonoTransportException.Code.Rejected, "mono: the node answered $status"))
            }
        }
    }

    /**
     * A configured chunk size at or below 64 KiB is used as is. Above that, the adaptive ceiling
     * applies, capped by the configured size, and the chunk falls to 64 KiB while the shared
     * upload memory is over budget. Example: chunkSize 1 MiB with a ceiling of 262144 gives
     * 262144.
     */
    private fun chunkLimit(): Int {
        val largest = config.chunkSize.coerceAtLeast(1)
        if (largest <= CONSTRAINED_CHUNK_BYTES) {
            return largest
        }
        if (uploadHeld.get() > uploadBudget())
            return CONSTRAINED_CHUNK_BYTES
        return largest.coerceAtMost(upChunkCeiling.coerceAtLeast(CONSTRAINED_CHUNK_BYTES))
    }

    /**
     * Backlog that write callbacks may leave: room for every in-flight chunk plus one more, at
     * least 64 KiB. Example: 65536 × (4 + 1) = 327680.
     */
    private fun backlogLimit(chunkLimit: Int): Long {
        return (chunkLimit.toLong() * (config.maxInflightUploads.coerceAtLeast(1) + 1)).coerceAtLeast(CONSTRAINED_CHUNK_BYTES.toLong())
    }

    /**
     * Doubles the ceiling after a full-size chunk that succeeded on its first try within
     * uploadChunkFastTime, and halves it when an answer took longer than uploadChunkSlowTime. The
     * ceiling stays between 64 KiB and chunkSize; for example 65536 grows to 131072 and then
     * 262144.
     */
    private fun noteChunkAnswered(chunk: UploadChunk, duration: Double) {
        val largest = config.chunkSize.coerceAtLeast(1)
        if (largest <= CONSTRAINED_CHUNK_BYTES) {
            return
        }
        val bottom = CONSTRAINED_CHUNK_BYTES
        var ceiling = upChunkCeiling.coerceIn(bottom, largest)
        if (chunk.data.size >= ceiling && chunk.failures == 0 && config.uploadChunkFastTime > 0 && duration <= config.uploadChunkFastTime) {
            ceiling = (ceiling * 2).coerceAtMost(largest)
        } else if (config.uploadChunkSlowTime > 0 && duration > config.uploadChunkSlowTime) {
            ceiling = (ceiling / 2).coerceAtLeast(bottom)
        }
        upChunkCeiling = ceiling
    }

    private fun chunkConfirmed(exchange: KLMonoExchange) {
        // The chunk may already be gone from upChunks, in which case only the exchange is settled.
        val chunk = chunkFor(exchange)
        exchange.settled = true
        exchange.accepted = true
        if (chunk == null) {
            return
        }

        upChunks.remove(chunk)
        noteChunkAnswered(chunk, now() - exchange.sentAt)
        // Clamped so the retained count cannot drop below zero.
        upRetainedBytes = (upRetainedBytes - minOf(upRetainedBytes, chunk.data.size.toLong()))
        sessionConfirmed = true
        if (chunk.offset == 0L) {
            streamAcceptedFlag.set(true)
        }
        noteProgress()
        // A piggybacked ack offset is acknowledged by the node together with the chunk.
        if (exchange.signedRequest.ackOffset >= 0) {
            ackedOffset = Math.max(ackedOffset, exchange.signedRequest.ackOffset)
        }
        if (chunk.fin) {
            upFinConfirmed = true
        }

        // Confirmation can unblock everything at once: more chunks may go, a download may start,
        // an ack may be due, and linger may end.
        pumpUploads()
        startDownload()
        maybeSendAck()
        checkLingerDone()
    }

    private fun chunkFor(exchange: KLMonoExchange): UploadChunk? {
        // Compares by identity, so a chunk matches only the exchange of its current attempt.
        for (chunk in upChunks) {
            if (chunk.exchange === exchange) {
                return chunk
            }
        }
        return null
    }

    private fun startDownload() {
        // One download at a time, none once the download is complete, and none while a backoff is
        // pending.
        if (!isOpen() || downComplete || down != null || downRetryScheduled) {
            return
        }
        // A paused reader gets keep-alive acks instead of a new GET.
        if (readPaused) {
            scheduleKeepAliveAck()
            return
        }

        val exchange = exchangeFor(KLMonoOp.Down, downReceived, false, null)
        if (carrierWindows) {
            val now = now()   // a window that has not been used fast for a while shrinks back to the floor
            if ((downWindow > WINDOW_FLOOR || downIsGrower)
                && (now - downLastFastAt) > WINDOW_KEEP_SECONDS)
                releaseDownWindow()
            // The window is cut back to today's fair share before use. Example: window 262144 with
            // 100000 unread gives an opening of 162144; with 250000 unread the headroom is 12144,
            // so the floor 65535 applies.
            val ceiling = downWindowCeiling()
            if (downWindow > ceiling)
                setDownWindow(ceiling)
            val held = inbound.size   // bytes still waiting for the reader take part of the window
            val headroom = if (downWindow > held) downWindow - held else 0L
            val opening = headroom.coerceAtLeast(WINDOW_FLOOR)
            exchange.receiveWindow = opening.toInt()
            downStreamWindow = opening
        }
        down = exchange
        send(exchange)
    }

    override fun monoExchangeDidReceiveBody(exchange: KLMonoExchange, data: ByteArray) {
        // Bytes from a replaced, unaccepted or closed download are dropped.
        if (exchange !== down || !exchange.accepted || state == State.Closed) {
            return
        }
        downloadReceived(data, exchange)
    }

    private fun downloadReceived(data: ByteArray, exchange: KLMonoExchange) {
        exchange.lastActivityAt = now()
        exchange.bodyBytes += data.size
        end?.let { endState ->
            if ((downReceived + data.size).toULong() > endState.finalOffset.toULong()) {
                failWithError(error(KLMonoTransportException.Code.Protocol, "mono: the node sent past its final offset"))
                return
            }
        }
        downReceived += data.size
        downFailures = 0
        downFailingSince = 0.0
        noteProgress()

        // While lingering, nobody reads: bytes count as consumed at once, go straight back to the
        // carrier's flow control and can trigger acks.
        if (state == State.Lingering) {
            downConsumed = downReceived
            carrier?.exchangeDidConsumeBytes(exchange, data.size)
            maybeSendAck()
            return
        }

        val buffered = inbound.size
        // With a read waiting, nothing buffered and a block small enough, the data skips the
        // buffer and goes straight to the reader.
        if (appReadPending && buffered == 0L && data.size <= DELIVERY_BLOCK_BYTES) {
            appReadPending = false
            downConsumed += data.size.toLong()
            carrier?.exchangeDidConsumeBytes(exchange, data.size)
            if (exchange === down) {
                payDownWindowOwed(data.size.toLong())
            }
            noteDownloadTaken(data.size.toLong())
            maybeSendAck()
            delegate?.tcpSocketDidRead(this, data)
            return
        }
        // hard ceiling on what may sit unread in the inbound buffer
        val escrowLimit = (config.inboundBufferLimit.coerceAtLeast(config.downloadWindow).toLong() * 4 + 4L * 1024 * 1024)
        if (buffered + data.size > escrowLimit) {
            failWithError(error(KLMonoTransportException.Code.Overflow, "mono: the download outran its buffer"))
            return
        }
        inbound.append(data)
        // Consecutive bytes from the same exchange extend one run, so runs change only where the
        // download was reopened.
        val tail = inboundRuns.lastOrNull()
        if (tail != null && tail.exchange === exchange) {
            tail.length = tail.length + data.size
        } else {
            inboundRuns.addLast(InboundRun(exchange = exchange, length = data.size.toLong()))
        }
        accountInbound()
        updateReadPause()
        deliverInbound()
    }

    private fun deliverInbound() {
        // Delivery happens only in Ready; while lingering the buffer is already cleared.
        if (state != State.Ready) {
            return
        }

        var remaining = inbound.size
        // Answers one pending read with one block from the buffer. It credits flow control and may
        // grow, reopen or unpause the window before handing the data to the delegate.
        if (appReadPending && remaining > 0) {
            val chunk = inbound.take(DELIVERY_BLOCK_BYTES)
            appReadPending = false
            downConsumed += chunk.size.toLong()
            creditConsumed(chunk.size.toLong())
            accountInbound()
            noteDownloadTaken(chunk.size.toLong())
            if (downStreamWindow < downWindow) {
                applyDownWindow()   // progress again: reopen the window
            }
            remaining -= chunk.size.toLong()
            updateReadPause()
            maybeSendAck()
            delegate?.tcpSocketDidRead(this, chunk)
        }

        // End of stream is reported only after every buffered byte has been read.
        if (downComplete && remaining == 0L && !eofDelivered && state == State.Ready) {
            deliverEndOfStream()
        }
    }

    /**
     * Walks the runs oldest first. Only bytes of the open download are credited to the carrier and
     * repay owed window; runs of earlier exchanges just drain. Example: runs A:100 and B:50 with B
     * open, consuming 120 removes A, credits 20 to B and leaves B with 30.
     */
    private fun creditConsumed(amount: Long) {
        var c = amount
        while (c > 0 && inboundRuns.isNotEmpty()) {
            val run = inboundRuns.first()
            val n = minOf(run.length, c)
            if (run.exchange === down) {
                carrier?.exchangeDidConsumeBytes(run.exchange, n.toInt())
                payDownWindowOwed(n)
            }
            run.length -= n
            c -= n
            if (run.length == 0L) {
                inboundRuns.removeFirst()
            }
        }
    }

    // Grows the download window when the reader took half of it within one epoch.
    private fun noteDownloadTaken(taken: Long) {
        if (!carrierWindows || state != State.Ready) {
            return
        }
        // Example: with a 65535-byte window, taking 40000 bytes within one second passes 32767, so
        // the target doubles to 131070 if unread bytes are at most a quarter of the window; a
        // window above the ceiling is cut to it.
        val now = now()
        if (now - downEpochStart > WINDOW_EPOCH_SECONDS) {
            downEpochStart = now
            downTakenInEpoch = 0
        }
        downTakenInEpoch += taken
        if (downTakenInEpoch < downWindow / 2) {
            return
        }
        downEpochStart = now
        downTakenInEpoch = 0
        downLastFastAt = now
        setGrower(true)
        var target = downWindowCeiling()
        if (downWindow <= target) {
            target = if (inbound.size <= downWindow / 4) minOf(downWindow * 2, target) else downWindow
        }
        if (target != downWindow) {
            setDownWindow(target)
        }
        applyDownWindow()
    }

    private fun updateReadPause() {
        if (state != State.Ready) {
            return
        }
        // Example: a threshold of 65535 pauses at 65535 buffered bytes and resumes only at 32767
        // or fewer.
        val buffered = inbound.size
        val ceiling = pauseThreshold()
        val shouldPause = if (!readPaused) {
            buffered >= ceiling
        } else {
            buffered <= ceiling / 2   // hysteresis: no flutter between one read and the next
        }
        if (shouldPause == readPaused) {
            return
        }

        readPaused = shouldPause
        val exchange = down
        if (exchange != null) {
            carrier?.exchangeSetReadPaused(exchange, shouldPause)
        }
        if (shouldPause) {
            scheduleKeepAliveAck()
        } else {
            // re-arm the watchdog: a paused download had no stall deadline
            val resumed = down
            if (resumed != null) {
                resumed.lastActivityAt = now()
                watchExchange(resumed)
            } else {
                startDownload()
            }
        }
    }

    /**
     * With carrier windows, the threshold is half the stream's window; otherwise it is the
     * configured inbound limit, at least 1.
     */
    private fun pauseThreshold(): Long {
        if (carrierWindows)
            return (maxOf(downStreamWindow, WINDOW_FLOOR) / 2)
        return maxOf(config.inboundBufferLimit, 1).toLong()
    }

    private fun deliverEndOfStream() {
        eofDelivered = true
        // A missing or non-clean result fails the session, even with every byte delivered.
        val result = end?.result ?: ""
        if (KLMonoResultKind.of(result) != KLMonoResultKind.Clean) {
            failWithResult(result, false)
            return
        }

        notifyDisconnect(null)
        enterLinger()
    }

    private fun downloadAccepted(exchange: KLMonoExchange, endState: KLMonoEndState) {
        exchange.accepted = true
        sessionConfirmed = true
        noteProgress()
        // A GET's offset shows the node that everything before it arrived, so acks below it are
        // unnecessary.
        ackedOffset = Math.max(ackedOffset, exchange.offset)   // the GET's offset counts as acknowledged
        // Only a finished end state is kept, and it must agree with any earlier one and with what
        // has already arrived.
        if (endState.finished) {
            val previous = end
            if (previous != null && previous.finalOffset != endState.finalOffset) {
                failWithError(error(KLMonoTransportException.Code.Protocol, "mono: the node gave two different final offsets"))
                return
            }
            if (downReceived.toULong() > endState.finalOffset.toULong()) {
                failWithError(error(KLMonoTransportException.Code.Protocol, "mono: more was received than the node's final offset"))
                return
            }
            end = endState
        }
        pumpUploads()
    }

    private fun downloadFinished(exchange: KLMonoExchange, error: Exception?) {
        // The download slot and any owed window are freed before the outcome is judged.
        down = null
        settleDownWindowOwed()
        // Settled without acceptance means the status path already failed or retried this
        // exchange.
        if (exchange.settled && !exchange.accepted) {
            return
        }
        exchange.settled = true
        // A download that ended without a valid head is retried with backoff.
        if (!exchange.accepted) {
            scheduleDownloadRetry()
            return
        }

        if (error != null) {
            val logManager = KLLogManager
            if (KLLogLevel.Developing.priority <= logManager.fileLogLevel.priority) {
                if (logManager.logSection != KLLogSection.None.mask) {
                    logManager.logFromCaller({
                        "[mono " + tag + "] download cut at " + downReceived.toString() + " (" + error.message.toString() + ")"
                    }, KLLogLevel.Developing)
                }
            }
            scheduleDownloadRetry()
            return
        }

        end?.let { endState ->
            if (downReceived == endState.finalOffset) {
                downloadDidComplete()
                return
            }
        }
        // An empty answer that came back in under a second is retried with backoff instead of
        // being reopened at once.
        if (exchange.bodyBytes == 0L && (now() - exchange.startedAt) < EMPTY_DOWNLOAD_MINIMUM_SECONDS) {
            scheduleDownloadRetry()
            return
        }

        // A download that delivered or waited long enough is reopened at once from downReceived.
        downFailures = 0
        downFailingSince = 0.0
        startDownload()
    }

    /**
     * Example: failures starting at 10 s with the last progress at 15 s give, at 40 s, 25 s of
     * failure; past retryBudget the session ends.
     */
    private fun scheduleDownloadRetry() {
        val now = now()
        if (downFailures == 0) {
            downFailingSince = now
        }
        downFailures += 1
        val failingFor = failingFor(downFailingSince, now)
        if (failingFor > config.retryBudget) {
            failWithError(error(KLMonoTransportException.Code.RetryBudget, "mono: the download kept failing for ${failingFor.toLong()}s"))
            return
        }

        downRetryScheduled = true
        after(backoff(downFailures)) { retryDownload() }
    }

    private fun retryDownload() {
        downRetryScheduled = false
        startDownload()
    }

    /**
     * Runs once. It frees the window, replaces any pending ack with a final ack that carries fin
     * at the final offset and goes out as a farewell, then either checks whether linger can end or
     * delivers what remains.
     */
    private fun downloadDidComplete() {
        if (downComplete) {
            return
        }
        downComplete = true
        releaseDownWindow()
        val logManager = KLLogManager
        if (KLLogLevel.Developing.priority <= logManager.fileLogLevel.priority) {
            if (logManager.logSection != KLLogSection.None.mask) {
                logManager.logFromCaller({
                    "[mono " + tag + "] download complete at " + downReceived.toString() + ", result " + (end?.result?.takeIf { it.isNotEmpty() } ?: "(none)")
                }, KLLogLevel.Developing)
            }
        }

        ack?.let { carrier?.cancelExchange(it) }
        ack = null
        if (!finalAckSent) {
            finalAckSent = true
            sendFarewell(exchangeFor(KLMonoOp.Ack, end?.finalOffset ?: downReceived, true, null))
        }

        if (state == State.Lingering) {
            checkLingerDone()
            return
        }
        deliverInbound()
    }

    private fun maybeSendAck() {
        // Acks wait for confirmation and go one at a time; none follow completion, since the final
        // ack covers it.
        if (!isOpen() || !sessionConfirmed || ack != null || ackRetryScheduled || downComplete) {
            return
        }
        // Example: with ackedOffset 0 and a threshold of 65536, an ack is sent once 65536 bytes
        // are consumed.
        if (downConsumed < ackedOffset + config.ackThreshold.coerceAtLeast(1)) {
            return
        }

        val exchange = exchangeFor(KLMonoOp.Ack, downConsumed, false, null)
        ack = exchange
        send(exchange)
    }

    private fun ackConfirmed(exchange: KLMonoExchange) {
        exchange.settled = true
        exchange.accepted = true
        if (ack === exchange) {
            ack = null
        }
        ackFailures = 0
        ackedOffset = Math.max(ackedOffset, exchange.offset)
        noteProgress()
        maybeSendAck()   // the next threshold may already be behind us
    }

    /**
     * Example: a delay of 0.5 s after the third failure gives 0.5 × 2² = 2 s, capped by
     * ackRetryMaxDelay but never below ackRetryDelay.
     */
    private fun scheduleAckRetry() {
        ackRetryScheduled = true
        ackFailures += 1
        val base = config.ackRetryDelay.coerceAtLeast(0.0)
        val exponent = (ackFailures.coerceAtMost(32) - 1).toDouble()
        val delay = (base * 2.0.pow(exponent)).coerceAtMost(config.ackRetryMaxDelay.coerceAtLeast(config.ackRetryDelay))
        after(delay) { retryAck() }
    }

    private fun retryAck() {
        ackRetryScheduled = false
        maybeSendAck()
    }

    /**
     * While reads are paused no GET is open, so these timed acks at the consumed offset keep the
     * session answered.
     */
    private fun scheduleKeepAliveAck() {
        if (config.keepAliveAckInterval <= 0 || keepAliveScheduled) {
            return
        }
        keepAliveScheduled = true
        after(config.keepAliveAckInterval) { keepAliveAckTick() }
    }

    private fun keepAliveAckTick() {
        keepAliveScheduled = false
        // Each tick stops the cycle once reading resumes, the session leaves Ready or the download
        // completes.
        if (!readPaused || state != State.Ready || !sessionConfirmed || downComplete) {
            return
        }
        // The ack is sent regardless of ackThreshold, but not while another ack is in flight or
        // waiting to retry.
        if (ack == null && !ackRetryScheduled) {
            val exchange = exchangeFor(KLMonoOp.Ack, downConsumed, false, null)
            ack = exchange
            send(exchange)
        }
        scheduleKeepAliveAck()
    }

    /**
     * Settles and cancels the exchange, then retries by kind. Each kind acts only if the exchange
     * is still the current one. A failed chunk also resets the adaptive ceiling to 64 KiB.
     */
    private fun attemptFailed(exchange: KLMonoExchange, reason: String) {
        exchange.settled = true
        carrier?.cancelExchange(exchange)
        if (state == State.Closed) {
            return
        }
        val logManager = KLLogManager
        if (KLLogLevel.Developing.priority <= logManager.fileLogLevel.priority) {
            if (logManager.logSection != KLLogSection.None.mask) {
                logManager.logFromCaller({
                    "[mono " + tag + "] " + exchange.toString() + " failed (" + reason + ")"
                }, KLLogLevel.Developing)
            }
        }
        when (exchange.op) {
            KLMonoOp.Down -> {
                if (exchange !== down) {
                    return
                }
                down = null
                settleDownWindowOwed()
                scheduleDownloadRetry()
            }
            KLMonoOp.Up -> {
                val chunk = chunkFor(exchange)
                if (chunk == null) {
                    return
                }
                chunk.exchange = null
                upChunkCeiling = CONSTRAINED_CHUNK_BYTES
                scheduleRetry(chunk)
            }
            KLMonoOp.Ack -> {
                if (exchange !== ack) {
                    return
                }
                ack = null
                scheduleAckRetry()
            }
            KLMonoOp.Close -> return
        }
    }

    /**
     * Each chunk keeps its own failure count and budget, so one failing chunk can end the session
     * while others succeed.
     */
    private fun scheduleRetry(chunk: UploadChunk) {
        val now = now()
        if (chunk.failures == 0) {
            chunk.failingSince = now
        }
        chunk.failures += 1
        val failingFor = failingFor(chunk.failingSince, now)
        if (failingFor > config.retryBudget) {
            failWithError(error(KLMonoTransportException.Code.RetryBudget, "mono: the upload at ${chunk.offset} kept failing for ${failingFor.toLong()}s"))
            return
        }

        chunk.retryScheduled = true
        after(backoff(chunk.failures)) { retryChunk(chunk) }
    }

    private fun retryChunk(chunk: UploadChunk) {
        chunk.retryScheduled = false
        // The retry is skipped if the session ended, the chunk was confirmed or dropped, or
        // another attempt is already under way.
        if (!isOpen() || !upChunks.any { it === chunk } || chunk.exchange != null) {
            return
        }
        sendChunk(chunk)
    }

    private fun checkLingerDone() {
        // Linger ends without a Close only when both the fin chunk and the download are done.
        if (state == State.Lingering && upFinConfirmed && downComplete) {
            finishSession(sendClose = false)
        }
    }

    private fun failWithError(error: Exception?) {
        val transportError = if (error is KLMonoTransportException) error else null
        // A Close is sent after a failure if any request was built, except when the node reported
        // the session as unknown.
        val isUnknownSession = (transportError?.code ?: null) == KLMonoTransportException.Code.UnknownSession
        failWithError(error, beforeAccepted = sessionStarted && !isUnknownSession)
    }

    /**
     * Logs at Fatal for credential results and at Warning otherwise, with node results going
     * through shouldLogWarningForKey under a key of host, port and result. The host in the message
     * is bounded to 253 characters. It then ends the session without a Close.
     */
    private fun failWithResult(result: String, beforeAccepted: Boolean) {
        val kind = KLMonoResultKind.of(result)
        val advice = KLMonoResultKind.advice(result)
        val verb = if (beforeAccepted) "refused the stream" else "ended the stream"
        val logManager = KLLogManager
        val relay = logManager.boundedString(hostValue, 253)
        val node = (relay + ":" + portValue.toString())
        if (kind == KLMonoResultKind.Credentials) {
            if (KLLogLevel.Fatal.priority <= logManager.fileLogLevel.priority) {
                if (logManager.logSection != KLLogSection.None.mask) {
                    logManager.logFromCaller({
                        "[mono " + tag + "] node " + node + " " + verb + " with " + result + ": " + advice
                    }, KLLogLevel.Fatal)
                }
            }
        } else if (kind == KLMonoResultKind.Node) {
            val alertKey = "mono-node-" + hostValue + ":" + portValue.toString() + "-" + result
            if (logManager.shouldLogWarningForKey(alertKey, 10.0)) {
                if (KLLogLevel.Warning.priority <= logManager.fileLogLevel.priority) {
                    if (logManager.logSection != KLLogSection.None.mask) {
                        logManager.logFromCaller({
                            "[mono " + tag + "] node " + node + " " + verb + " with " + result + ": " + advice
                        }, KLLogLevel.Warning)
                    }
                }
            }
        } else {
            if (KLLogLevel.Warning.priority <= logManager.fileLogLevel.priority) {
                if (logManager.logSection != KLLogSection.None.mask) {
                    logManager.logFromCaller({
                        "[mono " + tag + "] the node " + verb + " with " + result + ": " + advice
                    }, KLLogLevel.Warning)
                }
            }
        }
        val message = ("mono: the node " + verb + " (" + result + "): " + advice)
        failWithError(KLMonoTransportException(KLMonoTransportException.Code.RemoteResult, message, result), beforeAccepted = false)
    }

    private fun failWithError(error: Exception?, beforeAccepted: Boolean) {
        // Once Closed, later failures are ignored, so the first error is the one the delegate
        // sees.
        if (state == State.Closed) {
            return
        }
        val e = error
        if (e != null) {
            val logManager = KLLogManager
            if (KLLogLevel.Info.priority <= logManager.fileLogLevel.priority) {
                if (logManager.logSection != KLLogSection.None.mask) {
                    logManager.logFromCaller({
                        "[mono " + tag + "] session ends: " + e.message.toString()
                    }, KLLogLevel.Info)
                }
            }
        }
        notifyDisconnect(error)
        finishSession(sendClose = beforeAccepted)
    }

    /**
     * Graceful close. The reader is dropped and its buffered bytes are credited as consumed. If
     * nothing was ever uploaded, it finishes at once, sending Close unless the download is
     * complete. Otherwise fin is requested and uploads, acks and the download keep running until
     * both ends finish or lingerTimeout expires.
     */
    private fun enterLinger() {
        if (state != State.Ready) {
            return
        }

        state = State.Lingering
        KLMonoHTTPSocket.retain(this)
        owedWrites.clear()
        appReadPending = false
        downConsumed = downReceived
        creditConsumed(inbound.size)   // the reader is gone: what sits is still credit owed, not data being held
        inbound.clear()
        inboundRuns.clear()
        accountInbound()
        releaseDownWindow()
        // Unpauses the download, because lingering consumes everything it receives.
        if (readPaused) {
            readPaused = false
            down?.let { paused ->
                carrier?.exchangeSetReadPaused(paused, false)
                paused.lastActivityAt = now()
                watchExchange(paused)
            }
        }

        if (upNextOffset == 0L && upPending.size == 0L && upChunks.isEmpty()) {
            finishSession(sendClose = !downComplete)
            return
        }
        upFinRequested = true
        pumpUploads()
        maybeSendAck()
        startDownload()

        after(config.lingerTimeout) { lingerExpired() }
        checkLingerDone()
    }

    private fun lingerExpired() {
        if (state != State.Lingering) {
            return
        }
        val logManager = KLLogManager
        if (KLLogLevel.Developing.priority <= logManager.fileLogLevel.priority) {
            if (logManager.logSection != KLLogSection.None.mask) {
                logManager.logFromCaller({
                    "[mono " + tag + "] lingering time is up; closing with the tail still in flight"
                }, KLLogLevel.Developing)
            }
        }
        finishSession(sendClose = true)
    }

    /**
     * Cancels every exchange, clears the buffers and brings the shared counters back down before
     * any farewell is sent. Only a session that reached Ready may send Close. The carrier is
     * released now, or after farewells finish or after FAREWELL_TIMEOUT_SECONDS.
     */
    private fun finishSession(sendClose: Boolean) {
        if (state == State.Closed) {
            return
        }

        val hadSession = (state != State.Idle && state != State.Connecting)
        state = State.Closed
        // Keeps the socket in the shared set until releaseCarrierIfDone takes it out.
        KLMonoHTTPSocket.retain(this)
        owedWrites.clear()
        for (chunk in upChunks) {
            chunk.exchange?.let { carrier?.cancelExchange(it) }
            chunk.exchange = null
        }
        upChunks.clear()
        upRetainedBytes = 0
        queuedUploadCounter.addAndGet(-upPending.size)
        upPending.clear()
        accountUpload()
        down?.let { carrier?.cancelExchange(it) }
        down = null
        ack?.let { carrier?.cancelExchange(it) }
        ack = null
        inbound.clear()
        inboundRuns.clear()
        accountInbound()
        releaseDownWindow()
        cancelWatchdog()

        if (sendClose && hadSession && carrier != null) {
            val farewell = runCatching {
                exchangeFor(op = KLMonoOp.Close, offset = 0, fin = false, body = null)
            }.getOrNull()
            if (farewell != null) {
                sendFarewell(farewell)
            }
        }

        if (farewells.isNotEmpty()) {
            after(FAREWELL_TIMEOUT_SECONDS) { clearFarewellsAndRelease() }
        }
        releaseCarrierIfDone()
    }

    /**
     * Farewells skip send(), so the watchdog never times them out; only the farewell timer bounds
     * them.
     */
    private fun sendFarewell(exchange: KLMonoExchange) {
        farewells[exchange] = Unit
        carrier?.sendExchange(exchange)
    }

    private fun clearFarewellsAndRelease() {
        farewells.clear()
        releaseCarrierIfDone()
    }

    // The carrier is invalidated only once the session is closed and no farewell exchange is still pending.
    private fun releaseCarrierIfDone() {
        if (state != State.Closed || farewells.isNotEmpty() || carrierReleased) {
            return
        }
        carrierReleased = true
        carrier?.invalidate()
        KLMonoHTTPSocket.release(this)
    }

    private fun notifyDisconnect(error: Exception?) {
        if (disconnectNotified) {
            return
        }
        disconnectNotified = true
        delegate?.tcpSocketDidClose(this, error)
    }

    override fun monoExchangeDidFinish(exchange: KLMonoExchange, error: Exception?) {
        // A finished farewell may be the last thing holding the carrier.
        if (farewells.remove(exchange) != null) {
            releaseCarrierIfDone()
            return
        }
        if (state == State.Closed) {
            return
        }

        // The open download is routed to downloadFinished even if it was settled, so its slot is
        // freed and its outcome judged.
        if (exchange === down) {
            downloadFinished(exchange, error)
            return
        }
        if (exchange.settled || !exchangeIsCurrent(exchange)) {
            return
        }
        // A current exchange that ended without a status gets the same retry as a failed status.
        attemptFailed(exchange, error?.message ?: "ended without an answer")
    }

    override fun monoExchangeDidLeaveLine(exchange: KLMonoExchange) {
        // The carrier reports when a queued exchange reaches the wire; its stall clock and its
        // answer timing start from that moment.
        if (!exchange.inLine) {
            return
        }
        exchange.inLine = false
        if (state == State.Closed || exchange.settled) {
            return
        }
        exchange.lastActivityAt = now()
        exchange.sentAt = exchange.lastActivityAt
        watchExchange(exchange)
    }

    private fun noteProgress() {
        lastProgressAt = now()
    }

    /**
     * Measures from the later of the first failure and the last progress, so progress in between
     * restarts the budget.
     */
    private fun failingFor(since: Double, now: Double): Double = now - maxOf(since, lastProgressAt)

    /**
     * Example: an initial delay of 0.25 s on attempt 4 gives 0.25 × 2³ = 2 s, capped by
     * retryMaxDelay.
     */
    private fun backoff(attempt: Int): Double {
        val base = config.retryInitialDelay
        val exponent = Math.max(attempt, 1) - 1
        return (base * 2.0.pow(exponent.toDouble())).coerceAtMost(config.retryMaxDelay)
    }

    private fun isOpen(): Boolean {
        return state == State.Ready || state == State.Lingering
    }

    // Writes are reported as done only while the upload backlog stays within its limit.
    private fun releaseOwedWrites() {
        // Outside Ready no write callbacks are owed.
        if (state != State.Ready) {
            owedWrites.clear()
            return
        }
        val ceiling = backlogLimit(chunkLimit())
        // Example: with a ceiling of 327680, a backlog of 400000 holds every callback until
        // confirmations bring it down.
        while (owedWrites.isNotEmpty() && (upPending.size + upRetainedBytes) <= ceiling) {
            val owed = owedWrites.removeFirst()
            delegate?.tcpSocketDidWrite(this, owed.first, owed.second)
        }
    }

    /**
     * Applies only the change since the last call to the shared inboundHeld total.
     */
    private fun accountInbound() {
        val now = inbound.size
        if (now != inboundCounted)
            inboundHeld.addAndGet(now - inboundCounted)
        inboundCounted = now
        inboundView = now
    }

    private fun accountUpload() {
        val retained = upPending.size + upRetainedBytes
        if (retained != uploadCounted) {
            uploadHeld.addAndGet(retained - uploadCounted)
        }
        uploadCounted = retained
    }

    /**
     * Returns repaid window to the shared budget, never more than is owed.
     */
    private fun payDownWindowOwed(amount: Long) {
        val paid = Math.min(amount, downWindowOwed)
        if (paid <= 0) {
            return
        }
        downWindowOwed -= paid
        windowGranted.addAndGet(-paid)
    }

    /**
     * The shared grower count changes only on a real transition, so it stays a count of growing
     * sockets.
     */
    private fun setGrower(growing: Boolean) {
        if (growing == downIsGrower) {
            return
        }
        downIsGrower = growing
        windowGrowers.addAndGet(if (growing) 1L else -1L)
    }

    /**
     * Returns this socket's window to the floor and its whole share to the budget.
     */
    private fun releaseDownWindow() {
        setDownWindow(WINDOW_FLOOR)
        settleDownWindowOwed()
        setGrower(false)
    }

    // Growth is reserved from the shared budget; shrinkage while a download is open is owed until its bytes are consumed.
    private fun setDownWindow(next: Long) {
        // Example: window 65535 with 20000 owed and a target of 131070 reuses the 20000 and
        // reserves 45535 more; if that reservation fails, the window stays as it was.
        val granted = next.coerceAtLeast(WINDOW_FLOOR)
        if (granted > downWindow) {
            val increase = granted - downWindow
            val reassigned = Math.min(increase, downWindowOwed)
            val asked = increase - reassigned
            if (asked > 0) {
                val ceiling = downloadWindowBudget()
                if (!reserveWindow(asked, ceiling)) {
                    return
                }
            }
            downWindowOwed -= reassigned
        } else if (granted < downWindow) {
            val shrinkage = downWindow - granted
            if (down != null) {
                downWindowOwed += shrinkage
            } else {
                windowGranted.addAndGet(-shrinkage)
            }
        }
        downWindow = granted
        downWindowView = granted
    }

    private fun settleDownWindowOwed() {
        payDownWindowOwed(downWindowOwed)
    }

    /**
     * Example: a 4194304-byte budget shared by two growers gives 2097152 + 65535 = 2162687, then
     * capped by config.downloadWindow and kept at least the floor.
     */
    private fun downWindowCeiling(): Long {
        val growers = maxOf(windowGrowers.get(), 1L)
        val fairShare = downloadWindowBudget() / growers + WINDOW_FLOOR   // the floor comes on top of the fair share
        return maxOf(minOf(config.downloadWindow.toLong(), fairShare), WINDOW_FLOOR)
    }

    // Narrows the download stream's window by the bytes still queued from earlier exchanges.
    private fun applyDownWindow() {
        val exchange = down ?: return
        if (!carrierWindows) {
            return
        }
        // Bytes from runs of earlier exchanges still occupy the window, while the open exchange's
        // own run is already counted by the carrier.
        var reader = 0L
        for (run in inboundRuns) {
            if (run.exchange !== exchange) {
                reader += run.length
            }
        }
        val freshWindow = downWindow
        val allotted = maxOf(if (freshWindow > reader) freshWindow - reader else 0L, WINDOW_FLOOR)
        // The carrier is told only when the allotment changes.
        if (allotted == downStreamWindow) {
            return
        }
        downStreamWindow = allotted
        val opening = allotted.toInt()
        exchange.receiveWindow = opening
        carrier?.exchangeSetReceiveWindow(exchange, opening)
    }

    private fun exchangeIsCurrent(exchange: KLMonoExchange): Boolean {
        // Current means the open download, the pending ack, or the attempt a chunk in upChunks is
        // waiting on.
        if (exchange === down || exchange === ack) {
            return true
        }
        return exchange.op == KLMonoOp.Up && chunkFor(exchange) != null
    }

    private fun cancelWatchdog() {
        watchdog?.cancel(false)
        watchdog = null
        watchdogFiresAt = 0.0
    }

    private fun after(delay: Double, work: () -> Unit) {
        KLMonoTimer.after(delay, mq, work)
    }

    private fun error(code: KLMonoTransportException.Code, message: String): KLMonoTransportException {
        return KLMonoTransportException(code = code, message = message)
    }

    private fun now(): Double = KLMonoTimer.now()

    /**
     * The internal error is logged and ends the session without a Close.
     */
    private fun queueFailed(error: Exception) {
        if (state == State.Closed) {
            return
        }
        val logManager = KLLogManager
        if (KLLogLevel.Warning.priority <= logManager.fileLogLevel.priority) {
            if (logManager.logSection != KLLogSection.None.mask) {
                logManager.logFromCaller({
                    "[mono " + tag + "] the session failed internally: " + error.javaClass.simpleName.toString() + ": " + error.message.toString()
                }, KLLogLevel.Warning)
            }
        }
        failWithError(KLMonoTransportException(KLMonoTransportException.Code.Protocol, ("mono: the session failed internally (" + error.javaClass.simpleName + ")"), null, error), beforeAccepted = false)
    }

    private fun watchExchange(exchange: KLMonoExchange) {
        if (state == State.Closed) {
            return
        }

        // A deadline of 0.0 means the exchange is not watched.
        val deadline = stallDeadline(exchange)
        if (deadline == 0.0) {
            return
        }

        // Only an earlier deadline re-arms the timer; later ones are picked up when the timer
        // fires and rearmWatchdog scans every exchange.
        if (watchdogFiresAt == 0.0 || deadline < watchdogFiresAt) {
            setWatchdog(deadline)
        }
    }

    private fun rearmWatchdog() {
        var earliest: Double = 0.0
        for (exchange in watchedExchanges()) {
            val deadline = stallDeadline(exchange)
            if (deadline == 0.0) {
                continue
            }
            if (earliest == 0.0 || deadline < earliest) {
                earliest = deadline
            }
        }
        setWatchdog(earliest)
    }

    private fun setWatchdog(at: Double) {
        watchdog?.cancel(false)
        watchdog = null
        watchdogFiresAt = at
        if (at == 0.0) {
            return
        }

        // Fires on mq after the remaining time, or at once if the deadline has already passed.
        watchdog = KLMonoTimer.schedule(maxOf(at - now(), 0.0), mq) {
            watchdogTick(at)
        }
    }

    private fun watchdogTick(at: Double) {
        // A firing whose deadline was replaced since it was scheduled does nothing.
        if (watchdogFiresAt != at) {
            return
        }
        watchdogFired()
    }

    /**
     * Fails every current exchange whose deadline has passed, then re-arms for the earliest
     * deadline that remains.
     */
    private fun watchdogFired() {
        watchdog = null
        watchdogFiresAt = 0.0
        if (state == State.Closed) {
            return
        }

        val now = now()
        for (exchange in watchedExchanges()) {
            // A failure inside the loop can close the session, and then nothing more is checked.
            if (state == State.Closed) {
                return
            }
            if (exchange.settled || !exchangeIsCurrent(exchange)) {
                continue
            }
            val deadline = stallDeadline(exchange)
            if (deadline == 0.0) {
                continue
            }
            // Deadlines within 10 ms count as due, so a timer that fires slightly early does not
            // rearm for a trivial gap.
            if (now + 0.01 < deadline) {
                continue
            }

            val sinceActivity = (now - exchange.lastActivityAt).toLong()
            val logManager = KLLogManager
            if (KLLogLevel.Developing.priority <= logManager.fileLogLevel.priority) {
                if (logManager.logSection != KLLogSection.None.mask) {
                    logManager.logFromCaller({
                        "[mono " + tag + "] " + exchange.toString() + " silent for " + sinceActivity.toString() + "s, asking again"
                    }, KLLogLevel.Developing)
                }
            }
            carrier?.exchangeStalled(exchange)
            attemptFailed(exchange, "stalled")
        }
        if (state != State.Closed) {
            rearmWatchdog()
        }
    }

    /**
     * Farewells are not listed, so they are never treated as stalled.
     */
    private fun watchedExchanges(): List<KLMonoExchange> {
        val watched = ArrayList<KLMonoExchange>(upChunks.size + 2)
        down?.let { watched.add(it) }
        ack?.let { watched.add(it) }
        for (chunk in upChunks) {
            chunk.exchange?.let { watched.add(it) }
        }
        return watched
    }

    /**
     * A settled exchange, a paused download and an exchange still queued at the carrier have no
     * deadline.
     */
    private fun stallDeadline(exchange: KLMonoExchange): Double {
        if (exchange.settled) {
            return 0.0
        }
        if (exchange === down && readPaused) {
            return 0.0
        }
        if (exchange.inLine) {
            return 0.0
        }
        return exchange.lastActivityAt + stallTimeout(exchange)
    }

    /**
     * Downloads use the poll or stream timeout by download mode, and the first chunk has its own
     * timeout when one is set. Other uploads add body size ÷ 4096 seconds, capped at 30 s or the
     * base, whichever is larger. Example: a 10 s base and 65536 bytes give 10 + 16 = 26 s, while
     * 262144 bytes are capped at 30 s.
     */
    private fun stallTimeout(exchange: KLMonoExchange): Double {
        if (exchange.op == KLMonoOp.Down) {
            return if (config.downloadMode == KLMonoDownloadMode.Poll) config.pollStallTimeout else config.streamStallTimeout
        }
        if (exchange.op == KLMonoOp.Up && exchange.offset == 0L && config.firstUploadStallTimeout > 0) {
            return config.firstUploadStallTimeout
        }
        // uploads get extra time in proportion to their body, capped
        if (exchange.op == KLMonoOp.Up) {
            val base = config.requestStallTimeout
            val body = exchange.httpRequest.body?.size ?: 0
            val bodyGrace = body / UPLOAD_FLOOR_BYTES_PER_SECOND
            return (base + bodyGrace).coerceAtMost(maxOf(base, UPLOAD_STALL_CEILING_SECONDS))
        }
        return config.requestStallTimeout
    }
}
