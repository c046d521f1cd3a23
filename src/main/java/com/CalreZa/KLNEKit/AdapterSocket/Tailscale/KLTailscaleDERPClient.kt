/*
 * Keeps one connection to a relay server over TCP, optionally with TLS. connect races the dial
 * candidates, sends an HTTP upgrade and waits for a 101 reply, then exchanges ServerKey, an
 * encrypted ClientInfo and ServerInfo frames before it starts a read thread and a writer thread.
 * Send methods encode frames and charge them against shared queued-byte limits under outboundLock;
 * frames sent before the handshake ends wait in preConnectFrames, and the writer later sends the
 * queue in batches. The reader passes received frames to the installed handlers or to recvQueue,
 * and it refreshes the timestamp that a scheduled read watchdog checks. Health pings, keepalives
 * and the watchdog share one scheduler thread, and failures from the dial, handshake, reader,
 * writer, watchdog and health pings all go through failWithCode, which tears everything down.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.max

/**
 * TCP/TLS DERP client: raw protocol upgrade → NaCl handshake → frame loop.
 */
class KLTailscaleDERPClient(
    val host: String,
    val port: Int,
    private val useTLS: Boolean,
    private val ourNodeKey: KLTailscaleKeyPair,
    private val skipVerify: Boolean = false,
    dialHosts: List<String>? = null,
    dialCandidates: List<KLTailscaleDERPDialCandidate>? = null
) : KLTailscaleDERPTransport {

    /**
     * Durations are in seconds. The Double values pass through secondsToNanos, where zero,
     * negative, NaN or infinite disables the matching bound or timer; for the stagger, such a
     * value launches every candidate at once. DEFAULT_READ_TIMEOUT_SECONDS is a Long, and
     * armReadWatchdog skips it when it is not positive.
     */
    companion object {
        const val DEFAULT_DIAL_STAGGER_SECONDS = 1.5
        const val DEFAULT_DIAL_TIMEOUT_SECONDS = 15.0
        const val DEFAULT_HANDSHAKE_TIMEOUT_SECONDS = 10.0
        const val DEFAULT_READ_TIMEOUT_SECONDS = 120L
        const val DEFAULT_HEALTH_PING_INTERVAL_SECONDS = 8.0
        /**
         * Miss count at which healthPingTick fails the connection when there is no fresh send-path
         * evidence. With an 8 s interval, a ping queued on one tick is re-pinged on the next tick
         * and fails the connection on the third tick, about 16 s after the first ping.
         */
        const val HEALTH_PING_MAX_MISSES = 2
        // Unanswered health pings tolerated while there is recent send-path evidence. The read
        // watchdog still fails a socket that receives no frames for [readTimeout] seconds.
        const val HEALTH_PING_MAX_MISSES_WITH_EVIDENCE = 6
        /**
         * Cap on frames held before the handshake completes. Once it is reached,
         * enqueueOutboundFrame gives the reservation back and returns false.
         */
        const val MAX_PRECONNECT_FRAMES = 256
        /**
         * Cap on packets buffered in recvQueue while no packet handler is installed.
         * deliverRecvPacket drops the oldest entries to stay within it.
         */
        const val MAX_RECV_QUEUE_PACKETS = 256
        /**
         * Soft batch size for the writer. The writer keeps appending frames while the batch is
         * below this size, so a batch can exceed it by up to one frame, and a single larger frame
         * still goes out alone.
         */
        const val MAX_SEND_BATCH_BYTES = 128 * 1024
    }

    // Dial winner socket; valid after [connect] completes.
    private var socket: Socket? = null
    /**
     * Streams of the winning socket, set in connect before the handshake. readFrame, the handshake
     * writes and the writer all use these fields, and the !! dereferences rely on connect having
     * reached this point.
     */
    private var input: DataInputStream? = null
    private var output: OutputStream? = null

    /**
     * Set from the ServerKey frame during the handshake and cleared by close or failWithCode.
     * isUsable requires it to be non-null.
     */
    @Volatile
    override var serverPublicKey: ByteArray? = null
        private set
    /**
     * deliverRecvPacket reads this handler under inboundLock, the same lock that setPacketHandler
     * holds while it swaps the handler and drains the queue. So a packet that finds no handler
     * lands in recvQueue, where the next handler or pollRecvPacket picks it up.
     */
    @Volatile private var packetHandler: ((ByteArray, ByteArray) -> Unit)? = null

    // Installs the packet handler; packets queued while no handler was set are delivered to it.
    override fun setPacketHandler(packetHandler: ((ByteArray, ByteArray) -> Unit)?) {
        // Queued packets are moved out under the lock but delivered after the lock is released, so
        // handler code does not run while inboundLock is held. deliverToPacketHandler releases
        // each packet's inbound reservation. Passing null only clears the handler; packets already
        // queued stay for pollRecvPacket or a later handler.
        val pending = ArrayList<InboundPacket>()
        synchronized(inboundLock) {
            this.packetHandler = packetHandler
            if (packetHandler != null) {
                recvQueue.drainTo(pending)
            }
        }
        if (packetHandler != null) {
            for (p in pending) {
                deliverToPacketHandler(packetHandler, p)
            }
        }
    }
    /**
     * Called at most once, and only from failWithCode. close clears it without calling it.
     */
    @Volatile private var disconnectHandler: (() -> Unit)? = null
    /**
     * Reset to true by every connect. The read loop sets it to false just before failing the
     * connection on a Restarting frame.
     */
    @Volatile
    override var disconnectCountsAsFailure: Boolean = true
        private set
    /**
     * The peer-gone, pong and health handlers run on the read thread through deliverControlEvent,
     * and close clears all of them.
     */
    @Volatile private var peerGoneHandler: ((ByteArray, Int) -> Unit)? = null
    @Volatile private var pongHandler: ((ByteArray) -> Unit)? = null
    @Volatile private var healthHandler: ((String) -> Unit)? = null

    override fun setDisconnectHandler(disconnectHandler: (() -> Unit)?) {
        this.disconnectHandler = disconnectHandler
    }

    override fun setPeerGoneHandler(peerGoneHandler: ((ByteArray, Int) -> Unit)?) {
        this.peerGoneHandler = peerGoneHandler
    }

    override fun setPongHandler(pongHandler: ((ByteArray) -> Unit)?) {
        this.pongHandler = pongHandler
    }

    override fun setHealthHandler(healthHandler: ((String) -> Unit)?) {
        this.healthHandler = healthHandler
    }

    /**
     * True from the end of a successful handshake until close or failWithCode.
     * enqueueOutboundFrame uses it to choose between the live queue and preConnectFrames, and the
     * read loop runs only while it is true.
     */
    @Volatile private var connected = false
    /**
     * One-way flag. Once close or failWithCode sets it, connect throws, enqueueing returns false
     * and the writer loop stops.
     */
    @Volatile private var closed = false
    @Volatile private var writerRunning = false
    /**
     * System.nanoTime stamp of the last frame read. connect also sets it when it finishes, so the
     * watchdog counts from the end of the handshake.
     */
    @Volatile
    override var lastFrameReceivedNanos = 0L
        private set

    /**
     * Stamp written by noteSendPathEvidence and zeroed when health pings are armed. healthPingTick
     * treats evidence no older than one ping interval as fresh.
     */
    @Volatile private var sendPathEvidenceNanos: Long = 0L

    // Dial attempt list (pool order). Non-empty overrides [host].
    @Volatile var dialHosts: List<String>? = dialHosts?.toList()
    /**
     * Explicit dial candidates. Entries with a blank host or tlsName or a non-positive port are
     * ignored, and any valid entries take priority over dialHosts. The constructor copies both
     * lists; later assignments take effect on the next connect.
     */
    @Volatile var dialCandidates: List<KLTailscaleDERPDialCandidate>? = dialCandidates?.toList()

    // Per-connect diagnostics; reset at the start of each connect.
    @Volatile
    override var receivedPacketFrameCount: Long = 0
        private set
    /**
     * sentPacketFrameCount goes up under outboundLock when a packet frame enters the live queue,
     * not when it is written. healthPingTick compares its value between ticks to detect sends.
     */
    @Volatile
    override var sentPacketFrameCount: Long = 0
        private set
    @Volatile
    override var receivedPingCount: Long = 0
        private set
    @Volatile
    override var receivedPongCount: Long = 0
        private set
    /**
     * Delay in milliseconds announced by the last Restarting frame; zero otherwise.
     */
    @Volatile
    override var reconnectSmearMillis = 0L
        private set
    /**
     * Seconds between launching successive dial candidates. An invalid or non-positive value
     * launches all candidates immediately.
     */
    @Volatile var dialStaggerInterval = DEFAULT_DIAL_STAGGER_SECONDS
    /**
     * Bounds the whole dial race, not each candidate. Each attempt receives the time left at the
     * moment it is launched.
     */
    @Volatile var dialTimeout = DEFAULT_DIAL_TIMEOUT_SECONDS
    /**
     * Bounds the upgrade and the key exchange together, in completeProtocolHandshake.
     */
    @Volatile var handshakeTimeout = DEFAULT_HANDSHAKE_TIMEOUT_SECONDS
    /**
     * Seconds with no received frame before the watchdog fails the connection with code 31; zero
     * or less disables the watchdog. The value is read when connect arms the watchdog.
     */
    @Volatile var readTimeout: Long = DEFAULT_READ_TIMEOUT_SECONDS
    /**
     * Period of healthPingTick. The same interval is the freshness window for send-path evidence.
     */
    @Volatile var healthPingInterval = DEFAULT_HEALTH_PING_INTERVAL_SECONDS
    /**
     * Zero means no keepalive timer. Both this value and persistentKeepAliveFuture are changed
     * under healthLock.
     */
    @Volatile private var persistentKeepAliveSeconds = 0.0
    @Volatile private var persistentKeepAliveFuture: ScheduledFuture<*>? = null

    /**
     * One daemon thread runs the watchdog, health ping and keepalive tasks, so these scheduled
     * tasks never run at the same time. close and failWithCode shut it down.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "KL.Tailscale.DERPWatchdog").apply { isDaemon = true }
    }
    @Volatile private var readWatchdogFuture: ScheduledFuture<*>? = null
    @Volatile private var healthPingFuture: ScheduledFuture<*>? = null
    /**
     * Guards the health-ping counters and the keepalive seconds and future. The read thread also
     * takes it when a Pong arrives.
     */
    private val healthLock = Any()
    private var healthPingMisses = 0
    private var healthPingOutstanding = false
    /**
     * sentPacketFrameCount as of the previous tick, used to detect packets queued between ticks.
     */
    private var healthPingLastSentPacketCount = 0L
    /**
     * Winning dial candidate. sendUpgrade builds the Host header from its tlsName and port.
     */
    @Volatile private var activeCandidate: KLTailscaleDERPDialCandidate? = null
    /**
     * Published so close and failWithCode can interrupt a dial race that is still running.
     */
    @Volatile private var dialExecutor: ExecutorService? = null
    /**
     * Sockets of attempts still dialing, keyed by candidate index, so a finished race, close or
     * failWithCode can close them. The winning socket is removed before runDialRace returns it.
     */
    private val pendingDialSockets = ConcurrentHashMap<Int, Socket>()
    /**
     * When set, replaces the TCP/TLS dial. It receives the candidate and the remaining timeout in
     * milliseconds.
     */
    @Volatile internal var dialTransportForTesting: ((KLTailscaleDERPDialCandidate, Int) -> Socket)? = null

    /**
     * Created once with the client and started by connect.
     */
    private val readThread = Thread { runReadLoop() }

    // --- Batched send path ---------------------------------------------------------------------
    // Encoded frames are queued here (pre-[connect] frames are held separately and flushed on
    // success). The writer drains this queue and writes several frames under one [flush] so
    // syscalls are not per-frame.
    class OutboundFrame(
        val bytes: ByteArray,
        val cost: Long,
        val packetFrame: Boolean,
    )
    /**
     * Live FIFO drained by the writer, guarded by outboundLock. The same monitor wakes the waiting
     * writer.
     */
    private val outboundFrames = ArrayDeque<OutboundFrame>()
    private val outboundLock = Object()
    private val writerThread = Thread { runWriterLoop() }

    /**
     * Reserves the frame's bytes (evicting the oldest queued frame once if the budget is full) and
     * queues it for the writer, or holds it until [connect] completes.
     */
    private fun enqueueOutboundFrame(bytes: ByteArray, packetFrame: Boolean = false, front: Boolean = false): Boolean {
        // cost comes from the limits object rather than from bytes.size. That same cost is
        // released later, by the writer after sending or by releaseQueuedOutboundFrames.
        val limits = KLTailscaleMemoryLimits.current
        val cost = limits.accountedQueuedBytesForLength(bytes.size)
        return synchronized(outboundLock) {
            if (closed) return false
            // Only one eviction is tried: the oldest live frame is dropped, and if the new frame
            // still does not fit, it is refused. Frames in preConnectFrames are not evicted here.
            if (!limits.reserveDERPQueuedFrameBytes(cost)) {
                if (outboundFrames.isNotEmpty()) {
                    val evicted = outboundFrames.removeFirst()
                    outboundFrameBytes -= evicted.cost
                    limits.releaseDERPQueuedFrameBytes(evicted.cost)
                }
                if (!limits.reserveDERPQueuedFrameBytes(cost)) return false
            }
            val frame = OutboundFrame(bytes, cost, packetFrame)
            // Before the handshake finishes, the frame goes to preConnectFrames whatever the front
            // flag says.
            if (connected) {
                if (front) {
                    // Jump ahead of the frames already queued.
                    outboundFrames.addFirst(frame)
                } else {
                    outboundFrames.addLast(frame)
                }
                outboundFrameBytes += cost
                if (packetFrame) {
                    sentPacketFrameCount += 1
                }
                // Wakes the writer thread if it is waiting on the monitor.
                outboundLock.notify()
            } else {
                if (preConnectFrames.size >= MAX_PRECONNECT_FRAMES) {
                    // The frame cannot be held; give its reservation back.
                    limits.releaseDERPQueuedFrameBytes(cost)
                    return false
                }
                preConnectFrames.addLast(OutboundFrame(bytes, cost, packetFrame))
            }
            true
        }
    }

    // Frames queued before [connect] finished; flushed in FIFO order once the writer is up.
    private val preConnectFrames = ArrayDeque<OutboundFrame>()

    /** Total queued outbound bytes (steady-state). */
    private var outboundFrameBytes: Long = 0L

    /**
     * LinkedBlockingQueue with no capacity set; deliverRecvPacket keeps its size at
     * MAX_RECV_QUEUE_PACKETS. Each entry holds an inbound reservation until it is polled,
     * delivered or released.
     */
    private val recvQueue = LinkedBlockingQueue<InboundPacket>()
    private val inboundLock = Any()
    /**
     * Never reset, so the disconnect handler fires at most once over the client's lifetime.
     */
    private val disconnectNotified = AtomicBoolean(false)

    /**
     * NaN, infinite and non-positive intervals become 0, which leaves no timer. A valid interval
     * is armed at once when connected; otherwise connect arms it through armPersistentKeepAlive.
     * The first keepalive comes one full interval after arming.
     */
    override fun setPersistentKeepAliveInterval(interval: Double) {
        synchronized(healthLock) {
            val seconds = interval.takeIf { !it.isInfinite() && !it.isNaN() && it > 0 } ?: 0.0
            persistentKeepAliveSeconds = seconds
            cancelPersistentKeepAliveLocked()
            if (connected && !closed) {
                armPersistentKeepAliveLocked()
            }
        }
    }

    /**
     * Carries the limits instance it was charged against, so the release goes to that same
     * instance even if KLTailscaleMemoryLimits.current changes meanwhile.
     */
    data class InboundPacket(
        val source: ByteArray,
        val cipher: ByteArray,
        val cost: Long,
        val limits: KLTailscaleMemoryLimits,
    )

    data class DialWinner(
        val candidate: KLTailscaleDERPDialCandidate,
        val socket: Socket,
    )

    /**
     * Each result built in runDialRace sets exactly one of socket or error.
     */
    data class DialAttemptResult(
        val index: Int,
        val candidate: KLTailscaleDERPDialCandidate,
        val socket: Socket? = null,
        val error: Throwable? = null,
    )

    /**
     * Establishes the TCP (+TLS) socket, performs the DERP protocol upgrade, then the NaCl
     * handshake (ServerKey → ClientInfo → ServerInfo).
     */
    override fun connect() {
        /**
         * A closed client cannot connect again. Any failure below closes the client through
         * failWithCode and rethrows the error.
         */
        if (closed) {
            throw IllegalStateException("DERP client is closed")
        }
        try {
            // Reset per-connect diagnostics so reconnects share no stale counter state.
            receivedPacketFrameCount = 0
            sentPacketFrameCount = 0
            receivedPingCount = 0
            receivedPongCount = 0
            reconnectSmearMillis = 0
            disconnectCountsAsFailure = true
            // Blocks until one candidate yields a connected (and, with TLS, handshaken) socket, or
            // throws on timeout, close or when all candidates fail.
            val winner = runDialRace()

            // If close() ran during the race, failWithCode returns at once because closed is
            // already set, so the caller gets a normal return with the client closed instead of an
            // exception.
            if (closed) {
                try {
                    winner.socket.close()
                } catch (_: Throwable) {
                }
                failWithCode(30, "DERP client closed during dial")
                return
            }

            val s = winner.socket
            activeCandidate = winner.candidate
            // No read timeout; the handshake is bounded by [completeProtocolHandshake].
            s.soTimeout = 0
            socket = s
            input = DataInputStream(s.getInputStream())
            output = s.getOutputStream()

            completeProtocolHandshake()
            if (closed) {
                try {
                    s.close()
                } catch (_: Throwable) {
                }
                failWithCode(30, "DERP client closed during handshake")
                return
            }

            // connected must be true before the read thread starts, because the read loop runs
            // only while it is true. From here on, enqueueOutboundFrame sends frames to the live
            // queue.
            connected = true
            // Starts the watchdog's clock at the end of the handshake rather than at the last
            // handshake frame.
            lastFrameReceivedNanos = System.nanoTime()
            readThread.isDaemon = true
            readThread.start()
            writerThread.isDaemon = true
            writerThread.start()
            // The timers are armed only after connected is set, because their tasks do nothing
            // while it is false.
            armReadWatchdog()
            armHealthPing()
            armPersistentKeepAlive()
            // Replay anything queued before this point in FIFO order onto the now-live writer.
            flushPreConnectFrames()
        } catch (e: Throwable) {
            // Code 30 covers dial and handshake failures; the original exception still propagates
            // to the caller.
            val msg = e.message ?: e.javaClass.simpleName
            failWithCode(30, "DERP connect/handshake failed: $msg")
            throw e
        }
    }

    /**
     * Requires a finished handshake, so it is false until connect completes and after any
     * teardown.
     */
    override fun isUsable(): Boolean {
        return connected && !closed && serverPublicKey != null && socket?.isClosed == false
    }

    override fun notePreferred(): Boolean {
        // Returns false without queueing anything while the client is not usable.
        if (!isUsable()) return false
        // Frame type 7: NotePreferred.
        return enqueueOutboundFrame(KLTailscaleDERPFrameCodec.encode(7, byteArrayOf(0x01)))
    }

    /**
     * Ignored while the client is not usable. A recent stamp lets healthPingTick tolerate up to
     * HEALTH_PING_MAX_MISSES_WITH_EVIDENCE misses.
     */
    override fun noteSendPathEvidence() {
        if (isUsable()) sendPathEvidenceNanos = System.nanoTime()
    }

    /**
     * Unlike failWithCode, close runs even when the client is already closed, logs nothing and
     * does not call the disconnect handler. It releases queued reservations before clearing the
     * handlers.
     */
    override fun close() {
        closed = true
        connected = false
        serverPublicKey = null
        cancelReadWatchdog()
        cancelHealthPing()
        cancelPersistentKeepAlive()
        dialExecutor?.shutdownNow()
        closePendingDialSockets()
        try {
            scheduler.shutdownNow()
        } catch (_: Throwable) {
        }
        releaseQueuedOutboundFrames()
        releaseQueuedInboundPackets()
        packetHandler = null
        disconnectHandler = null
        peerGoneHandler = null
        pongHandler = null
        healthHandler = null
        activeCandidate = null
        try {
            socket?.close()
        } catch (_: Exception) {
        }
    }

    fun getHostAndPort(): String = "$host:$port"

    fun isConnected(): Boolean = connected

    /**
     * Starts candidate 0 at once. Each further candidate starts after the stagger interval, or
     * immediately when an earlier attempt fails. The first attempt to complete with a socket wins;
     * the rest are cancelled.
     */
    private fun runDialRace(): DialWinner {
        val candidates = effectiveDialCandidates()
        val executor = Executors.newCachedThreadPool { r ->
            Thread(r, "KL.Tailscale.DERPDial").apply { isDaemon = true }
        }
        dialExecutor = executor
        val completion = ExecutorCompletionService<DialAttemptResult>(executor)
        // Set once a winner exists or the race ends, so attempts still running close their sockets
        // when they finish instead of returning them.
        val cancelled = AtomicBoolean(false)
        val start = System.nanoTime()
        // null when dialTimeout is not positive; the race then waits only on completions and
        // stagger slots.
        val deadline = secondsToNanos(dialTimeout)?.let { start + it }
        val stagger = secondsToNanos(dialStaggerInterval) ?: 0L
        var nextIndex = 0
        var pending = 0
        var firstError: Throwable? = null
        var nextLaunchAt = start

        // Updates nextIndex, pending and nextLaunchAt of the enclosing function. It is only called
        // from the racing thread's loop.
        fun launch(index: Int) {
            val candidate = candidates[index]
            // Time left is captured at launch. For example, with a 15 s timeout, a candidate
            // launched 3 s in gets about 12000 ms.
            val remainingMillis = remainingTimeoutMillis(deadline)
            completion.submit {
                try {
                    val socket = dialCandidate(index, candidate, remainingMillis)
                    if (closed || cancelled.get()) {
                        pendingDialSockets.remove(index, socket)
                        try {
                            socket.close()
                        } catch (_: Throwable) {
                        }
                        DialAttemptResult(
                            index,
                            candidate,
                            error = IllegalStateException("DERP dial race cancelled")
                        )
                    } else {
                        DialAttemptResult(index, candidate, socket = socket)
                    }
                } catch (t: Throwable) {
                    DialAttemptResult(index, candidate, error = t)
                }
            }
            nextIndex = index + 1
            pending += 1
            nextLaunchAt = System.nanoTime() + stagger
        }

        try {
            launch(0)
            while (!closed) {
                val now = System.nanoTime()
                if (deadline != null && now >= deadline) {
                    throw SocketTimeoutException("DERP dial timed out")
                }
                // With stagger 0, every candidate is launched before any waiting. With a stagger
                // of 1.5 s and three candidates, launches happen at 0, 1.5 and 3 s, unless a
                // failure launches the next one sooner.
                if (nextIndex < candidates.size && (stagger == 0L || now >= nextLaunchAt)) {
                    launch(nextIndex)
                    continue
                }
                // Reached only after every candidate has been launched and has finished without a
                // socket. The error kept from the most recent failed attempt is rethrown.
                if (pending == 0) {
                    throw firstError ?: IllegalStateException("all DERP dial candidates failed")
                }

                // Waits until the earlier of the overall deadline and the next launch slot, for at
                // least 1 ns. A null poll result loops back to check the deadline and launch
                // again.
                val nextStaggerDeadline = if (nextIndex < candidates.size) nextLaunchAt else null
                val waitUntil = listOfNotNull(deadline, nextStaggerDeadline).minOrNull()
                val completed = if (waitUntil == null) {
                    // There is no deadline and no candidate left to launch, so block until some
                    // attempt finishes.
                    completion.take()
                } else {
                    var waitNanos = waitUntil - System.nanoTime()
                    if (waitNanos < 1L) waitNanos = 1L
                    completion.poll(
                        waitNanos,
                        TimeUnit.NANOSECONDS
                    )
                } ?: continue

                // Attempts catch their own throwables, so get returns a result instead of throwing
                // ExecutionException.
                val result = completed.get()
                pending -= 1
                val dialSocket = result.socket
                if (dialSocket != null) {
                    // The winner is unregistered first so that closePendingDialSockets in the
                    // finally block closes only the losing sockets.
                    pendingDialSockets.remove(result.index, dialSocket)
                    cancelled.set(true)
                    return DialWinner(result.candidate, dialSocket)
                }
                firstError = result.error ?: firstError
                if (nextIndex < candidates.size) {
                    launch(nextIndex)
                }
            }
            throw IllegalStateException("DERP client is closed")
        } finally {
            cancelled.set(true)
            closePendingDialSockets()
            executor.shutdownNow()
            if (dialExecutor === executor) {
                dialExecutor = null
            }
        }
    }

    /**
     * Registers each socket in pendingDialSockets before any blocking step, so closing it can
     * abort the connect or the TLS handshake. The TLS wrapper replaces the raw socket in the map
     * once it exists. On failure, it closes whatever is registered plus the raw socket, then
     * rethrows.
     */
    private fun dialCandidate(
        candidateIndex: Int,
        candidate: KLTailscaleDERPDialCandidate,
        timeoutMillis: Int,
    ): Socket {
        dialTransportForTesting?.let { injected ->
            val injectedSocket = injected(candidate, timeoutMillis)
            pendingDialSockets[candidateIndex] = injectedSocket
            return injectedSocket
        }

        val tcp = Socket()
        pendingDialSockets[candidateIndex] = tcp
        try {
            KLTailscaleOutboundSocketConnector.connect(
                tcp,
                candidate.host,
                candidate.port,
                timeoutMillis,
            )

            if (!useTLS) {
                return tcp
            }

            val sslFactory = if (skipVerify) {
                KLNoVerifySSLFactory.create()
            } else {
                SSLSocketFactory.getDefault() as SSLSocketFactory
            }
            // autoClose true makes closing the TLS socket close the underlying TCP socket too.
            // tlsName is given as the peer host for the handshake.
            val tls = sslFactory.createSocket(
                tcp,
                candidate.tlsName,
                candidate.port,
                true
            ) as SSLSocket
            pendingDialSockets[candidateIndex] = tls
            tls.useClientMode = true
            // With verification on, HTTPS endpoint identification makes the handshake check that
            // the certificate matches tlsName.
            if (!skipVerify) {
                val params = tls.sslParameters
                params.endpointIdentificationAlgorithm = "HTTPS"
                tls.sslParameters = params
            }
            // The TLS handshake is bounded by the attempt's remaining time; a value of 0 means no
            // limit. The timeout is then cleared again.
            tls.soTimeout = timeoutMillis
            tls.startHandshake()
            tls.soTimeout = 0
            return tls
        } catch (t: Throwable) {
            try {
                pendingDialSockets.remove(candidateIndex)?.close()
            } catch (_: Throwable) {
            }
            try {
                tcp.close()
            } catch (_: Throwable) {
            }
            throw t
        }
    }

    /**
     * Priority order: valid explicit candidates, then non-blank dialHosts, then host. Candidates
     * built from dialHosts all use host as tlsName and the client's port. For example, dialHosts
     * [a, b, a] with port 443 gives a:443 and b:443, both with tlsName host.
     */
    private fun effectiveDialCandidates(): List<KLTailscaleDERPDialCandidate> {
        val explicit = dialCandidates.orEmpty()
            .filter { it.host.isNotBlank() && it.tlsName.isNotBlank() && it.port > 0 }

        val hosts = explicit.ifEmpty {
            dialHosts.orEmpty().filter { it.isNotBlank() }
                .ifEmpty { listOf(host) }
                .map { KLTailscaleDERPDialCandidate(host = it, tlsName = host, port = port) }
        }
        // Drop duplicate (host, port) attempts, keeping the first.
        val seen = HashSet<Pair<String, Int>>()
        // Duplicates are keyed on host and port only, so a later candidate with the same pair but
        // a different tlsName is dropped.
        return hosts.filter { candidate ->
            seen.add(Pair(candidate.host, candidate.port))
        }.ifEmpty {
            listOf(
                KLTailscaleDERPDialCandidate(
                    host = host,
                    tlsName = host,
                    port = port
                )
            )
        }
    }

    /**
     * Returns 0 when there is no deadline, which Socket.soTimeout treats as no limit. Otherwise
     * the result is at least 1 ms even once the deadline has passed, so an attempt never gets an
     * unbounded 0 by rounding. It is capped at Int.MAX_VALUE.
     */
    private fun remainingTimeoutMillis(deadline: Long?): Int {
        if (deadline == null) {
            return 0
        }
        val remainingNanos = (deadline - System.nanoTime()).coerceAtLeast(1L)
        val millis = TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1L)
        return millis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * The Boolean result of trySendPacket is discarded.
     */
    override fun sendPacket(dstNodeKey: ByteArray, cipher: ByteArray) {
        trySendPacket(dstNodeKey, cipher)
    }

    override fun sendPing(payload: ByteArray): Boolean {
        // Only 8-byte payloads are accepted, and only after connect finishes, since isUsable
        // requires connected.
        if (payload.size != 8 || !isUsable()) return false
        // Frame type 18: Ping.
        return enqueueOutboundFrame(KLTailscaleDERPFrameCodec.encode(18, payload))
    }

    /**
     * Unlike sendPing, this works before connect; the frame then waits in preConnectFrames. The
     * payload is the destination key followed by the ciphertext, and the key length is not checked
     * here.
     */
    fun trySendPacket(dstNodeKey: ByteArray, cipher: ByteArray): Boolean {
        if (closed) {
            return false
        }
        val payload = dstNodeKey + cipher
        // Frame type 4: SendPacket.
        return enqueueOutboundFrame(KLTailscaleDERPFrameCodec.encode(4, payload), packetFrame = true)
    }

    // Fails the connection when no frame has arrived for [readTimeout] seconds.
    private fun armReadWatchdog() {
        // The check runs four times per timeout period, at most every 250 ms. With readTimeout 120
        // it runs every 30 s, so a stall is caught between 120 and about 150 s after the last
        // frame.
        if (closed) return
        val timeoutSeconds = readTimeout
        if (timeoutSeconds <= 0L) return
        val intervalSeconds = max(timeoutSeconds.toDouble() / 4.0, 0.25)
        var intervalMillis = (intervalSeconds * 1000).toLong()
        if (intervalMillis < 1L) intervalMillis = 1L
        val deadlineNanos = timeoutSeconds * 1_000_000_000L
        readWatchdogFuture = scheduler.scheduleAtFixedRate({
            if (!connected || closed) return@scheduleAtFixedRate
            if (System.nanoTime() - lastFrameReceivedNanos > deadlineNanos) {
                failWithCode(
                    31,
                    "DERP connection stalled (no frames for " +
                            ((System.nanoTime() - lastFrameReceivedNanos) / 1e9).toInt() + " s)"
                )
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS)
    }

    private fun cancelReadWatchdog() {
        try {
            readWatchdogFuture?.cancel(false)
        } catch (_: Throwable) {
        }
        readWatchdogFuture = null
    }

    private fun armPersistentKeepAlive() {
        synchronized(healthLock) {
            armPersistentKeepAliveLocked()
        }
    }

    private fun armPersistentKeepAliveLocked() {
        // Does nothing if a task already exists. This is why setPersistentKeepAliveInterval
        // cancels the old task before re-arming.
        if (closed || !connected || persistentKeepAliveFuture != null) return
        val intervalNanos = secondsToNanos(persistentKeepAliveSeconds) ?: return
        // Runs on the scheduler thread. If enqueueing the keepalive fails, the failure is ignored.
        persistentKeepAliveFuture = scheduler.scheduleAtFixedRate({
            if (connected && !closed) {
                // Frame type 6: KeepAlive.
                enqueueOutboundFrame(KLTailscaleDERPFrameCodec.encode(6, ByteArray(0)))
            }
        }, intervalNanos, intervalNanos, TimeUnit.NANOSECONDS)
    }

    private fun cancelPersistentKeepAlive() {
        synchronized(healthLock) {
            cancelPersistentKeepAliveLocked()
        }
    }

    private fun cancelPersistentKeepAliveLocked() {
        try {
            persistentKeepAliveFuture?.cancel(false)
        } catch (_: Throwable) {
        }
        persistentKeepAliveFuture = null
    }

    /**
     * The map is copied and cleared, then each socket is closed. Closing a socket aborts its
     * blocking connect or TLS handshake, which ends that attempt with an exception.
     */
    private fun closePendingDialSockets() {
        val sockets = pendingDialSockets.values.toList()
        pendingDialSockets.clear()
        for (candidateSocket in sockets) {
            try {
                candidateSocket.close()
            } catch (_: Throwable) {
            }
        }
    }

    // Health pings: sent when packets went out since the last tick; unanswered pings fail the
    // connection with code 32.
    private fun armHealthPing() {
        // Resets the miss state and takes the current sent count as the baseline. Since connect
        // arms this before flushPreConnectFrames adds to the count, packets queued before connect
        // make the first tick send a ping.
        if (closed) return
        cancelHealthPing()
        val intervalNanos = secondsToNanos(healthPingInterval) ?: return
        synchronized(healthLock) {
            healthPingOutstanding = false
            healthPingMisses = 0
            healthPingLastSentPacketCount = sentPacketFrameCount
            sendPathEvidenceNanos = 0L
        }
        healthPingFuture = scheduler.scheduleAtFixedRate(
            { healthPingTick() },
            intervalNanos,
            intervalNanos,
            TimeUnit.NANOSECONDS,
        )
    }

    private fun cancelHealthPing() {
        try {
            healthPingFuture?.cancel(false)
        } catch (_: Throwable) {
        }
        healthPingFuture = null
    }

    /**
     * The decision is made under healthLock. Failing and enqueueing the ping happen after the lock
     * is released.
     */
    private fun healthPingTick() {
        val misses: Int
        val shouldSendPing: Boolean
        synchronized(healthLock) {
            if (!connected || closed) return
            val now = System.nanoTime()

            // An unanswered ping counts a miss on each tick. With fresh evidence the limit is 6:
            // misses 1 to 5 keep the connection (with a warning from the second miss on), and the
            // sixth consecutive miss fails it.
            if (healthPingOutstanding) {
                healthPingMisses += 1

                val intervalNanos = secondsToNanos(healthPingInterval) ?: return
                // Freshness is measured against the ping interval. With 8 s, evidence from 5 s ago
                // is fresh and evidence from 9 s ago is not.
                val sendPathStillFresh =
                    sendPathEvidenceNanos > 0L && (now - sendPathEvidenceNanos) <= intervalNanos
                val maxMisses = if (sendPathStillFresh) {
                    HEALTH_PING_MAX_MISSES_WITH_EVIDENCE
                } else {
                    HEALTH_PING_MAX_MISSES
                }
                if (healthPingMisses < maxMisses) {
                    // Recent send-path evidence raises the limit; past the normal limit only log.
                    if (sendPathStillFresh && healthPingMisses >= HEALTH_PING_MAX_MISSES) {
                        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                {
                                    "[Tailscale] DERP ${getHostAndPort()} health ping unanswered ($healthPingMisses misses) but peer traffic still arriving; holding"
                                },
                                KLLogLevel.Warning
                            )
                        }
                    }
                    misses = 0
                } else {
                    misses = healthPingMisses
                }
            } else {
                misses = 0
            }

            // A new ping goes out when packets were queued since the last tick, or when earlier
            // pings are still unanswered. An idle link with nothing outstanding sends no ping.
            // healthPingOutstanding stays true while misses accumulate.
            if (misses == 0) {
                val sawSendSinceLastTick = sentPacketFrameCount != healthPingLastSentPacketCount
                healthPingLastSentPacketCount = sentPacketFrameCount
                shouldSendPing = sawSendSinceLastTick || healthPingMisses > 0
                if (shouldSendPing) healthPingOutstanding = true
            } else {
                shouldSendPing = false
            }
        }

        if (misses > 0) {
            failWithCode(
                32,
                "DERP send path unresponsive ($misses health pings unanswered)"
            )
            return
        }
        if (shouldSendPing) {
            val pingBytes = ByteArray(8).also { ThreadLocalRandom.current().nextBytes(it) }
            // Queued at the front so it is not delayed behind data frames. If the byte budget
            // refuses it, that also fails the connection.
            if (!enqueueOutboundFrame(KLTailscaleDERPFrameCodec.encode(18, pingBytes), front = true)) {
                failWithCode(
                    32,
                    "DERP health ping could not enter the outbound queue"
                )
            }
        }
    }

    internal val healthPingMissesForTesting: Int
        get() = synchronized(healthLock) { healthPingMisses }
    internal val persistentKeepAliveArmedForTesting: Boolean get() = persistentKeepAliveFuture != null
    internal val persistentKeepAliveSecondsForTesting: Double get() = persistentKeepAliveSeconds
    internal fun healthPingTickForTesting() = healthPingTick()

    // Runs the protocol handshake, bounded by [handshakeTimeout] when one is set.
    private fun completeProtocolHandshake() {
        // Without a timeout, the handshake runs on the calling thread. With one, it runs on a
        // helper thread; on timeout the socket is closed to unblock the helper's read, the helper
        // is interrupted, and SocketTimeoutException is thrown. ExecutionException is unwrapped so
        // callers see the handshake's own error.
        val timeoutNanos = secondsToNanos(handshakeTimeout)
        if (timeoutNanos == null) {
            runProtocolHandshake()
            return
        }
        val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "KL.Tailscale.DERPHandshake").apply { isDaemon = true }
        }
        val future = executor.submit(Runnable { runProtocolHandshake() })
        try {
            future.get(timeoutNanos, TimeUnit.NANOSECONDS)
        } catch (_: TimeoutException) {
            try {
                socket?.close()
            } catch (_: Throwable) {
            }
            future.cancel(true)
            throw SocketTimeoutException("DERP handshake timed out")
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        } finally {
            executor.shutdownNow()
        }
    }

    /**
     * The order is fixed: the 101 reply must be consumed before frames are read, and the ServerKey
     * must arrive before ClientInfo can be sealed.
     */
    private fun runProtocolHandshake() {
        sendUpgrade()
        verifyUpgrade101()
        runHandshake()
    }

    /**
     * Codes used here are 30 for dial and handshake, 31 for stalls, read or write errors and
     * server restarts, and 32 for health pings; they appear only in the log. The flags are set
     * first so loops and timers stop. The socket close unblocks the reader, and notifyAll wakes
     * the writer so it sees closed. The disconnect handler is called last, once.
     */
    private fun failWithCode(code: Int, message: String) {
        if (closed) return
        closed = true
        connected = false
        serverPublicKey = null
        cancelReadWatchdog()
        cancelHealthPing()
        cancelPersistentKeepAlive()
        dialExecutor?.shutdownNow()
        closePendingDialSockets()
        try {
            socket?.close() // unblock blocking readers
        } catch (_: Throwable) {
        }
        releaseQueuedOutboundFrames()
        releaseQueuedInboundPackets()
        synchronized(outboundLock) {
            outboundLock.notifyAll()
        }
        try {
            scheduler.shutdownNow()
        } catch (_: Throwable) {
        }
        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[Tailscale] DERP client failed (code $code): $message (host=$host:$port)" },
                KLLogLevel.Warning
            )
        }
        if (disconnectNotified.compareAndSet(false, true)) {
            try {
                disconnectHandler?.invoke()
            } catch (_: Throwable) {
            }
        }
    }

    /** Drain frames queued pre-connect onto the writer FIFO. */
    private fun flushPreConnectFrames() {
        synchronized(outboundLock) {
            while (preConnectFrames.isNotEmpty()) {
                val frame = preConnectFrames.removeFirst()
                outboundFrames.addLast(frame)
                outboundFrameBytes += frame.cost
                if (frame.packetFrame) {
                    sentPacketFrameCount += 1
                }
            }
            outboundLock.notify()
        }
    }

    /**
     * For example, 1.5 gives 1_500_000_000. A tiny positive value such as 1e-12 rounds to 0 and is
     * raised to 1 ns, so any positive input yields a usable period.
     */
    private fun secondsToNanos(seconds: Double): Long? {
        if (seconds.isInfinite() || seconds.isNaN() || seconds <= 0) return null
        val nanos = (seconds * 1_000_000_000).toLong()
        return if (nanos < 1L) 1L else nanos
    }

    /**
     * Reads frames directly from the stream on the handshake thread, before the read loop exists.
     * The ServerKey payload must start with the 8-byte magic followed by the 32-byte server key;
     * any bytes after that are ignored.
     */
    private fun runHandshake() {
        val serverKeyFrame = readFrame()
        // Frame type 1: ServerKey.
        if (serverKeyFrame.first != 1) {
            throw IllegalStateException(
                "expected ServerKey, got type ${serverKeyFrame.first}"
            )
        }
        val magic = byteArrayOf(
            'D'.code.toByte(),
            'E'.code.toByte(),
            'R'.code.toByte(),
            'P'.code.toByte(),
            (0xf0).toByte(),
            (0x9f).toByte(),
            0x94.toByte(),
            (0x91).toByte()
        )
        if (serverKeyFrame.second.size < magic.size + 32 ||
            !serverKeyFrame.second.copyOfRange(0, magic.size).contentEquals(magic)
        ) {
            throw IllegalStateException("bad ServerKey magic")
        }
        val peerPub = serverKeyFrame.second.copyOfRange(magic.size, magic.size + 32)
        serverPublicKey = peerPub

        // The JSON is sealed with the server's key and our private key. ClientInfo carries our
        // public key, then the nonce, then the sealed JSON.
        val nonce = KLTailscaleNaClBox.randomNonce()
        val json = Gson().toJson(
            mapOf(
                "version" to 2,
                "CanAckPings" to true
            )
        ).toByteArray(Charsets.UTF_8)
        val boxed = KLTailscaleNaClBox.box(
            json,
            nonce,
            peerPub,
            ourNodeKey.privateRaw
        )
        val clientInfoFrame = ourNodeKey.publicRaw + nonce + boxed
        // Frame type 2: ClientInfo.
        val clientInfo = KLTailscaleDERPFrameCodec.encode(
            2,
            clientInfoFrame
        )
        // Written directly because the writer thread is not running yet.
        output!!.write(clientInfo)
        output!!.flush()

        val serverInfoFrame = readFrame()
        // Frame type 3: ServerInfo.
        if (serverInfoFrame.first != 3) {
            throw IllegalStateException(
                "expected ServerInfo, got type ${serverInfoFrame.first}"
            )
        }
        val payload = serverInfoFrame.second
        // The first 24 bytes are the nonce. A ServerInfo shorter than that is accepted without
        // opening anything. A longer one must open with the server key and our private key, and
        // its plaintext is not used further.
        if (payload.size >= 24) {
            val nonce2 = payload.copyOfRange(0, 24)
            val cipher = payload.copyOfRange(24, payload.size)
            KLTailscaleNaClBox.open(
                cipher,
                nonce2,
                peerPub,
                ourNodeKey.privateRaw
            ) ?: throw IllegalStateException("ServerInfo decrypt failed")
        }
    }

    /** Sends the HTTP upgrade request for the DERP protocol. */
    private fun sendUpgrade() {
        // Falls back to host and port when no candidate has been recorded. A tlsName that contains
        // ':' and is not already bracketed is wrapped in brackets before the port is appended.
        val candidate = activeCandidate ?: KLTailscaleDERPDialCandidate(host, host, port)
        val hostHeader = if (candidate.tlsName.contains(':') && !candidate.tlsName.startsWith('[')) {
            "[${candidate.tlsName}]"
        } else {
            candidate.tlsName
        }
        val req = "GET /derp HTTP/1.1\r\n" +
                "Host: $hostHeader:${candidate.port}\r\n" +
                "Upgrade: DERP\r\n" +
                "Connection: Upgrade\r\n\r\n"
        output!!.write(req.toByteArray(Charsets.US_ASCII))
        output!!.flush()
    }

    /**
     * Reads one byte at a time so that no byte after the header is consumed before the frame
     * reader starts. It stops at the first CRLF CRLF. It succeeds if, once a space has arrived,
     * the text up to the first CRLF contains 101.
     */
    private fun verifyUpgrade101() {
        val head = ByteArrayOutputStream()
        var ok = false
        while (true) {
            val b = input!!.read()
            if (b == -1) {
                throw IllegalStateException("DERP upgrade: EOF before 101")
            }
            head.write(b)
            val arr = head.toByteArray()
            val s = String(arr, Charsets.US_ASCII)
            if (!ok && s.contains(" ")) {
                val line = s.substringBefore("\r\n", s)
                if (line.contains("101")) {
                    ok = true
                }
            }
            if (arr.size >= 4 &&
                arr.copyOfRange(arr.size - 4, arr.size).contentEquals(
                    byteArrayOf(
                        13,
                        10,
                        13,
                        10
                    )
                )
            ) {
                break
            }
        }
        if (!ok) {
            throw IllegalStateException("DERP upgrade did not return 101")
        }
    }

    /**
     * Takes a batch under outboundLock and writes it outside the lock, so enqueuers are not
     * blocked by socket I/O. The batch's reservation is released after the write whether it
     * succeeds or fails.
     */
    private fun runWriterLoop() {
        try {
            while (!closed) {
                val batchBytes: ByteArray
                val batchCost: Long
                synchronized(outboundLock) {
                    // Woken by the notify in enqueueOutboundFrame and flushPreConnectFrames, and
                    // by notifyAll in releaseQueuedOutboundFrames and failWithCode. An interrupt
                    // ends the thread.
                    while (!closed && outboundFrames.isEmpty()) {
                        try {
                            outboundLock.wait()
                        } catch (_: InterruptedException) {
                            return
                        }
                    }
                    if (closed) return

                    // Coalesce up to the budget (always emit one frame even if larger).
                    val batch = ByteArrayOutputStream()
                    var cost = 0L
                    while (outboundFrames.isNotEmpty() &&
                        (batch.size() < MAX_SEND_BATCH_BYTES)
                    ) {
                        val f = outboundFrames.removeFirst()
                        outboundFrameBytes -= f.cost
                        batch.write(f.bytes)
                        cost += f.cost
                    }
                    batchBytes = batch.toByteArray()
                    batchCost = cost
                }
                if (batchBytes.isEmpty()) continue

                val out = output
                // If the connection dropped after the batch was taken, the batch is discarded and
                // its bytes are released.
                if (out == null || !connected) {
                    KLTailscaleMemoryLimits.current
                        .releaseDERPQueuedFrameBytes(batchCost)
                    continue
                }
                try {
                    out.write(batchBytes)
                    out.flush()
                } catch (e: Exception) {
                    val msg = e.message ?: e.javaClass.simpleName
                    failWithCode(31, "DERP write failed: $msg")
                } finally {
                    KLTailscaleMemoryLimits.current
                        .releaseDERPQueuedFrameBytes(batchCost)
                }
            }
        } catch (t: Throwable) {
            if (!closed) {
                val msg = t.message ?: t.javaClass.simpleName
                failWithCode(31, "DERP writer failed: $msg")
            }
        }
    }

    /**
     * Every frame, including unknown types, refreshes lastFrameReceivedNanos, so any traffic keeps
     * the watchdog quiet. Frames with a payload shorter than their type needs are ignored.
     */
    private fun runReadLoop() {
        try {
            while (connected) {
                val frame = readFrame()
                val type = frame.first
                val payload = frame.second
                lastFrameReceivedNanos = System.nanoTime()
                when (type) {
                    // RecvPacket
                    5 -> {
                        // The payload is the 32-byte source key followed by the ciphertext.
                        if (payload.size >= 32) {
                            receivedPacketFrameCount += 1
                            val src = payload.copyOfRange(0, 32)
                            val cipher = payload.copyOfRange(32, payload.size)
                            deliverRecvPacket(src, cipher)
                        }
                    }
                    // PeerGone
                    8 -> {
                        if (payload.size >= 32) {
                            val key = payload.copyOfRange(0, 32)
                            // The reason is byte 32 read as unsigned, or 0 when the payload is
                            // exactly 32 bytes.
                            val reason = payload.getOrNull(32)?.toInt()?.and(
                                0xff
                            ) ?: 0
                            peerGoneHandler?.let { deliverControlEvent(payload.size, "PeerGone") { it(key, reason) } }
                        }
                    }
                    // Ping
                    18 -> {
                        if (payload.size >= 8) {
                            receivedPingCount += 1
                            // Replies by echoing the first 8 bytes.
                            sendPong(payload)
                        }
                    }
                    // Pong
                    19 -> {
                        if (payload.size >= 8) {
                            val pongPayload = payload.copyOfRange(0, 8)
                            receivedPongCount += 1
                            // Resets the health-ping state that healthPingTick checks.
                            synchronized(healthLock) {
                                healthPingOutstanding = false
                                healthPingMisses = 0
                            }
                            pongHandler?.let { deliverControlEvent(pongPayload.size, "Pong") { it(pongPayload) } }
                        }
                    }
                    // Health: UTF-8 text, empty when malformed.
                    20 -> {
                        healthHandler?.let { handler ->
                            deliverControlEvent(payload.size, "Health") {
                                // A fresh decoder reports malformed input as an exception, which
                                // turns into the empty string.
                                val text = runCatching {
                                    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(payload)).toString()
                                }.getOrDefault("")
                                handler(text)
                            }
                        }
                    }
                    // Restarting
                    21 -> {
                        var reconnectInMs = 0L
                        if (payload.size >= 4) {
                            // Reads a big-endian unsigned 32-bit value; for example, bytes 00 00
                            // 13 88 give 5000 ms.
                            reconnectInMs =
                                ((payload[0].toLong() and 0xFF) shl 24) or
                                        ((payload[1].toLong() and 0xFF) shl 16) or
                                        ((payload[2].toLong() and 0xFF) shl 8) or
                                        (payload[3].toLong() and 0xFF)
                        }
                        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                {
                                    "[Tailscale] DERP server restarting (reconnect-in " +
                                            "$reconnectInMs ms); reconnecting proactively (host=$host:$port)"
                                },
                                KLLogLevel.Warning
                            )
                        }
                        reconnectSmearMillis = reconnectInMs
                        // A planned restart does not count as a failure.
                        disconnectCountsAsFailure = false
                        failWithCode(31, "DERP server restarting")
                    }
                    else -> Unit
                }
            }
        } catch (e: Exception) {
            // Errors after close, such as the one from closing the socket under a blocked read,
            // are ignored.
            if (!closed) {
                val msg = e.message ?: e.javaClass.simpleName
                failWithCode(31, "DERP read failed: $msg")
            }
        }
    }

    /**
     * Runs [handler] on the read thread while holding an inbound byte reservation for the frame;
     * the event is dropped when no reservation can be made.
     */
    private fun deliverControlEvent(frameLength: Int, name: String, handler: () -> Unit) {
        // Handler exceptions are caught and logged, so the read loop keeps running. The
        // reservation is held only while the handler runs.
        val limits = KLTailscaleMemoryLimits.current
        val cost = limits.accountedQueuedBytesForLength(frameLength)
        if (!limits.reserveInboundPacketBytes(cost)) return
        try {
            handler()
        } catch (t: Throwable) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[Tailscale] DERP $name handler failed: ${t.message ?: t.javaClass.simpleName}" },
                    KLLogLevel.Warning
                )
            }
        } finally {
            limits.releaseInboundPacketBytes(cost)
        }
    }

    /**
     * There are three outcomes: queued (the reservation stays with the queue entry), handed to the
     * current handler (deliverToPacketHandler releases it), or dropped when closed (released at
     * the end). If the reservation fails, the packet is dropped before any of these.
     */
    private fun deliverRecvPacket(source: ByteArray, cipher: ByteArray) {
        val limits = KLTailscaleMemoryLimits.current
        val cost = limits.accountedQueuedBytesForLength(cipher.size)
        if (!reserveInboundWithEviction(limits, cost)) return

        var buffered = false
        val handler = synchronized(inboundLock) {
            if (closed) {
                null
            } else {
                val current = packetHandler
                if (current == null) {
                    // When the queue is full, the oldest entries are evicted and their
                    // reservations released. For example, with 256 queued, one is removed before
                    // the new packet goes in.
                    while (recvQueue.size >= MAX_RECV_QUEUE_PACKETS) {
                        recvQueue.poll()?.let { it.limits.releaseInboundPacketBytes(it.cost) } ?: break
                    }
                    buffered = recvQueue.offer(InboundPacket(source, cipher, cost, limits))
                }
                current
            }
        }
        if (buffered) return
        if (handler != null) {
            deliverToPacketHandler(handler, InboundPacket(source, cipher, cost, limits))
            return
        }
        limits.releaseInboundPacketBytes(cost)
    }

    // Reserves inbound bytes, evicting the oldest queued packet once if the budget is full.
    private fun reserveInboundWithEviction(limits: KLTailscaleMemoryLimits, cost: Long): Boolean {
        // Dropping the oldest queued packet frees its bytes in the shared budget. If the queue is
        // empty, the second attempt succeeds only if other bytes were released meanwhile.
        if (limits.reserveInboundPacketBytes(cost)) return true
        val evicted = synchronized(inboundLock) { recvQueue.poll() }
        evicted?.limits?.releaseInboundPacketBytes(evicted.cost)
        return limits.reserveInboundPacketBytes(cost)
    }

    private fun deliverToPacketHandler(handler: (ByteArray, ByteArray) -> Unit, packet: InboundPacket) {
        try {
            handler(packet.source, packet.cipher)
        } catch (t: Throwable) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[Tailscale] DERP packet handler failed: ${t.message ?: t.javaClass.simpleName}" },
                    KLLogLevel.Warning
                )
            }
        } finally {
            packet.limits.releaseInboundPacketBytes(packet.cost)
        }
    }

    private fun releaseQueuedInboundPackets() {
        synchronized(inboundLock) {
            while (true) {
                val p = recvQueue.poll() ?: break
                p.limits.releaseInboundPacketBytes(p.cost)
            }
        }
    }

    /** Returns when a packet is available or timeout. */
    override fun pollRecvPacket(timeoutMillis: Long): Pair<ByteArray, ByteArray>? {
        // Returns null on timeout. The reservation is released at hand-off, so the returned arrays
        // are no longer counted. It takes packets from the same queue that setPacketHandler
        // drains.
        val p = recvQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS) ?: return null
        p.limits.releaseInboundPacketBytes(p.cost)
        return Pair(p.source, p.cipher)
    }

    private fun sendPong(payload: ByteArray) {
        // Does nothing while the client is not usable, so pings received during the handshake get
        // no reply.
        if (!isUsable() || payload.size < 8) return
        // Frame type 19: Pong.
        enqueueOutboundFrame(KLTailscaleDERPFrameCodec.encode(19, payload.copyOfRange(0, 8)))
    }

    private fun readFrame(): Pair<Int, ByteArray> {
        return KLTailscaleDERPFrameCodec.decode(input!!)
    }

    /**
     * Releases the byte reservations of all queued outbound and pre-connect frames.
     */
    private fun releaseQueuedOutboundFrames() {
        // Also wakes the writer so it rechecks closed instead of waiting on an empty queue.
        synchronized(outboundLock) {
            val limits = KLTailscaleMemoryLimits.current
            while (outboundFrames.isNotEmpty()) {
                limits.releaseDERPQueuedFrameBytes(outboundFrames.removeFirst().cost)
            }
            while (preConnectFrames.isNotEmpty()) {
                limits.releaseDERPQueuedFrameBytes(preConnectFrames.removeFirst().cost)
            }
            outboundFrameBytes = 0L
            outboundLock.notifyAll()
        }
    }
}
