/*
 * Manages one multiplexed HTTP/2 connection to an HTTPS proxy, carrying many CONNECT tunnels. It
 * dials TLS, then starts an HTTP/2 session if ALPN picks h2. Otherwise it hands the raw socket and
 * any waiting users to the owner as HTTP/1.1, or fails when the endpoint is h2Only. Public calls,
 * socket delegate callbacks and timer bodies all run on one serial queue. Bytes drained from the
 * session go to the socket under an in-flight cap, and write completions are reported to users
 * only once backlog falls. Token counters void stale timers for the dial timeout, PING-based
 * liveness and idle close; tearDown notifies every user and then the owner.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import java.util.ArrayList
import java.util.HashMap
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException
import kotlin.math.max
import kotlin.math.min

/**
 * One TLS connection to the HTTPS proxy that speaks HTTP/2 (ALPN `h2`) and carries any number
 * of concurrent CONNECT streams, each one tunnel to one destination.
 *
 * Mutable state is kept on the one [KLSharedSerialQueue]. The TLS socket's delegate callbacks
 * arrive on its own queue and are hopped here; the HTTP/2 session is pure byte-in/byte-out.
 */
internal class KLH2ConnectConnection(
    val endpoint: KLH2ConnectEndpoint,
    private val transport: KLTCPBaseSocket,
    /** The generation this connection was dialed under. */
    val generation: Long,
    private val prewarm: Boolean,
    private val owner: KLH2ConnectConnectionOwner
) : KLTCPSocketDelegate, KLHTTP2LinkUser, KLHTTP2ConnectionObserver {

    /** The underlying transport socket the TLS connection runs over. */
    val addressSocket: KLTCPBaseSocket get() = transport

    /**
     * Moves Idle to Connecting in startConnecting and Connecting to Ready in becomeReady. Closed
     * can be reached from any state, through tearDown or handOverAsHTTP1, and never leaves it.
     */
    enum class State { Idle, Connecting, Ready, Closed }

    /**
     * Comes from a process-wide counter, so the first connection is 1. It appears in logName and
     * diagnostics.
     */
    val serial = SERIAL.incrementAndGet()

    private val queue = KLSharedSerialQueue("KL.H2Connect.Connection")
    /**
     * Set in startConnecting and cleared on teardown or handover. Delegate callbacks compare their
     * socket against it by identity, which drops events from a socket this connection has let go.
     */
    private var tls: KLTCPBaseSocket? = null
    /**
     * Non-null only between becomeReady and tearDown. Most helpers return early when it is null.
     */
    private var session: KLHTTP2ClientSession? = null
    private var state = State.Idle
    /**
     * Set by attachUser, and only used to pick the shorter idle timeout for a prewarmed connection
     * nobody used.
     */
    private var everUsed = false
    /**
     * Set by the server's GOAWAY; it makes attachUser refuse new users and streamCountChanged
     * close once the count reaches zero.
     */
    private var goingAway = false
    /**
     * True once any stream got a 2xx status. From then on disposition no longer reports
     * 400/405/501 or protocol errors as RefusesConnect.
     */
    private var hasSucceeded = false
    /**
     * Set by retire; it has the same two effects as goingAway but is driven locally.
     */
    private var retired = false
    /**
     * Both stamps are System.nanoTime values, compared only with each other to tell whether a read
     * followed a send.
     */
    private var lastSentAt: Long = 0
    private var lastReadAt: Long = 0
    /**
     * True while a PING waits for its ACK; noteSent does not arm a silence check meanwhile.
     */
    private var pingOutstanding = false
    /**
     * Ensures at most one silence-check timer is pending.
     */
    private var silenceCheckArmed = false

    // Bumped whenever the timer it names stops mattering.
    private var livenessToken: Long = 0
    /**
     * Each idle timer captures the value at arming; any stream change or teardown bumps it so the
     * old timer does nothing.
     */
    private var idleToken: Long = 0

    /** Streams queued or running. */
    @Volatile var streamCount: Int = 0
        private set
    /** The server's advertised concurrency limit; MAX_VALUE until its SETTINGS arrive. */
    @Volatile var peerStreamLimit: Long = Long.MAX_VALUE
        /**
         * Set from the server's SETTINGS; a SETTINGS frame without the limit resets it to
         * MAX_VALUE.
         */
        private set
    /**
     * What HTTP the server speaks, as its ALPN answer: "h2" once the TLS handshake picks it
     * (and the h2 session starts), "http/1.1" when the connection is handed over as HTTP/1.1,
     * null while dialing.
     */
    @Volatile var negotiatedProtocol: String? = null
        /**
         * Stays null on a connection that failed before ALPN was seen.
         */
        private set
    /** Streams ever opened on this connection. */
    @Volatile var streamsOpened = 0
        /**
         * Only counts up and is used in log lines. A stream the session refused is not counted.
         */
        private set

    /**
     * Entries here have streamID < 0. becomeReady opens them all at once, and tearDown or
     * handOverAsHTTP1 empties the list.
     */
    private val pending = ArrayList<KLH2ConnectStreamEntry>()        // waiting for the connection to come up
    /**
     * Holds only entries whose stream was opened. A stream leaves when it closes, is reset or the
     * connection tears down.
     */
    private val byStream = HashMap<Int, KLH2ConnectStreamEntry>()    // stream id -> entry
    /**
     * Keyed by object identity, so two users that compare equal still get separate entries.
     * Removing a user here is what makes later writeData and consumeBytes calls for it no-ops.
     */
    private val byUser = IdentityHashMap<KLH2ConnectStreamUser, KLH2ConnectStreamEntry>()
    /**
     * An entry appears once, and only while owedWrites > 0. dropOwing keeps that rule.
     */
    private val owing = ArrayList<KLH2ConnectStreamEntry>()           // completion owed (drain)
    /**
     * Holds one length per socket.write, oldest first. tcpSocketDidWrite pops the head, so this
     * relies on the socket reporting writes one per call and in order.
     */
    private val inFlightLengths = ArrayDeque<Int>()                   // lengths handed to the socket, in order
    /**
     * Sum of inFlightLengths; flush compares it against SOCKET_BACKLOG.
     */
    private var inFlightBytes = 0L
    /** TLS-ready frames withheld past the backlog cap; written as completions come home. */
    private val heldFrames = ArrayDeque<ByteArray>()
    /**
     * Running total of heldFrames' sizes. It counts toward the backlog test in
     * releaseCompletedWrites.
     */
    private var heldBytes = 0L

    // --- caller API (every one crosses to the queue) ------------------------

    fun start() = queue.dispatch { startConnecting() }

    /** Send [data] as DATA on [user]'s stream. */
    fun writeData(data: ByteArray, user: KLH2ConnectStreamUser) {
        // Empty writes are dropped here and never reach the session or the owed-write count.
        if (data.isEmpty()) return
        // The copy lets the caller reuse its buffer as soon as this returns, because the write
        // runs later on the queue.
        val copy = data.copyOf()
        // If the user was already finished, reset or ended, the lookup fails and the data is
        // discarded silently.
        queue.dispatch { byUser[user]?.let { writeData(it, copy) } }
    }

    /**
     * Half-close [user]'s stream; it is reset if the server has not closed it within
     * [FINISH_GRACE_MILLIS].
     */
    fun finishUser(user: KLH2ConnectStreamUser) = queue.dispatch {
        // The user mapping and the user pointer are cleared first, so the user gets no further
        // callbacks, including the completion of earlier writes.
        val entry = byUser.remove(user) ?: return@dispatch
        entry.user = null
        dropOwing(entry)              // no completion owed now
        // A queued entry was never sent as HEADERS, so removing it from pending is the whole
        // cleanup.
        if (entry.streamID < 0) {     // still queued; nothing was sent
            pending.remove(entry)
            streamCountChanged(); return@dispatch
        }
        // The entry stays in byStream so the server's answer still closes it normally through
        // h2LinkStreamDidClose.
        entry.finishing = true
        session?.finishStream(entry.streamID)
        noteSent()
        flush()
        // The grace timer checks byStream[sid] === entry. If the server closed the stream within
        // 10 s, the entry is gone and no RST is sent.
        val sid = entry.streamID
        after(FINISH_GRACE_MILLIS) {
            // RST_STREAM(CANCEL) = 0x8
            if (byStream[sid] === entry) { resetEntry(entry, 8L); flush(); streamCountChanged() }
        }
    }

    /** RST [user]'s stream; its handler leaves with no further notification. */
    fun resetUser(user: KLH2ConnectStreamUser) = queue.dispatch {
        // Unlike finishUser, this resets a running stream at once with CANCEL and gives no grace
        // period.
        val entry = byUser.remove(user) ?: return@dispatch
        entry.user = null
        if (entry.streamID < 0) pending.remove(entry)
        else { resetEntry(entry, 8L); flush() }
        streamCountChanged()
    }

    /** Return [n] bytes of receive window on [user]'s stream after the pipe consumed them. */
    fun consumeBytes(n: Int, user: KLH2ConnectStreamUser) {
        // Zero or negative counts are ignored. For a stream still queued, the call is dropped,
        // because no window exists yet.
        if (n <= 0) return
        // flush sends whatever the session queued in response, such as a window update.
        queue.dispatch { byUser[user]?.let { e -> if (e.streamID >= 0) session?.let { s -> s.consumeBytes(e.streamID, n); flush() } } }
    }

    /**
     * Take no more streams and close: at once when nothing runs (or it is still connecting),
     * otherwise when the last stream ends or after [deadlineMillis], if that is positive.
     */
    fun retire(deadlineMillis: Long) = queue.dispatch {
        // Repeat calls and calls after close do nothing, so only the first deadline counts.
        if (state == State.Closed || retired) return@dispatch
        retired = true
        // A connection still connecting, or with no streams queued or running, closes right away
        // below. Otherwise the retired flag lets streamCountChanged close it when the last stream
        // ends.
        if (state != State.Connecting && (pending.size + byStream.size) != 0) {
            // With a deadline of 0 or less, no timer is set and the connection waits for its
            // tunnels however long they run.
            if (deadlineMillis > 0)
                after(deadlineMillis) {
                    if (state == State.Closed) return@after
                    val level = KLLogLevel.Info
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask)
                        // The deadline is logged in whole seconds; 30000 ms prints as 30.
                        KLLogManager.logFromCaller({ "[H2C] ${logName()}: still carrying ${byStream.size} tunnels ${deadlineMillis / 1000} s after the path changed; closing" }, level)
                    tearDown(KLH2ConnectException(KLH2ConnectException.Code.Closed, "the network path changed"), abrupt = true)
                }
            return@dispatch
        }
        // abrupt = false, but tearDown only waits for pending writes when the connection was
        // Ready. A connecting connection still closes its socket at once.
        tearDown(KLH2ConnectException(KLH2ConnectException.Code.Closed, "the network path changed"), abrupt = false)
    }

    fun close() = queue.dispatch {
        // Runs through tearDown, so a second close or a close after retire does nothing.
        tearDown(KLH2ConnectException(KLH2ConnectException.Code.Closed, "the HTTPS proxy connection was closed"), abrupt = true)
    }

    /**
     * Snapshots state on the queue, then queries each stream's user on the calling thread, and
     * blocks the caller for up to 2 s.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(InterruptedException::class)
    fun diagnostics(): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        val outUsers = ArrayList<Pair<String, KLH2ConnectStreamUser>>()
        val latch = CountDownLatch(1)
        var abandoned = false
        // The block builds into local maps and copies them into out only under the lock, and only
        // if the caller has not given up waiting.
        queue.dispatch {
            val d = LinkedHashMap<String, Any?>()
            val users = ArrayList<Pair<String, KLH2ConnectStreamUser>>()
            try {
                val entries = LinkedHashMap<String, MutableMap<String, Any?>>()
                for ((sid, e) in byStream) {
                    entries[sid.toString()] = mutableMapOf(
                        "owedWrites" to e.owedWrites, "status" to e.status,
                        "finishing" to e.finishing, "hasUser" to (e.user != null))
                    e.user?.let { users.add(sid.toString() to it) }
                }
                d["serial"] = serial
                d["state"] = state.name
                d["pending"] = pending.size
                d["owing"] = owing.size
                d["inFlightBytes"] = inFlightBytes
                d["inFlightWrites"] = inFlightLengths.size
                d["heldFrames"] = heldFrames.size
                d["heldBytes"] = heldBytes
                // Seconds since the last read; nearly meaningless while no read has happened,
                // since lastReadAt is still 0.
                d["sinceLastRead"] = (System.nanoTime() - lastReadAt) / 1e9
                d["goingAway"] = goingAway
                d["retired"] = retired
                d["pingOutstanding"] = pingOutstanding
                d["entries"] = entries
                session?.let { d["session"] = it.flowDiagnostics() }
                // Taking the same lock as the timeout path means a late result is either fully
                // merged or fully discarded, never half-written.
                synchronized(out) { if (!abandoned) { out.putAll(d); outUsers.addAll(users) } }
            } finally { latch.countDown() }
        }
        // On timeout the map is returned empty, or holds whatever was merged just before abandoned
        // was set.
        if (!latch.await(2, TimeUnit.SECONDS)) synchronized(out) { abandoned = true }
        // The users report outside the queue, into the entries collected above.
        val entries = out["entries"] as? MutableMap<String, MutableMap<String, Any?>>
        // Each user's h2ConnectDiagnostics runs here, off the queue. The user is not called while
        // this connection's queue is busy with its callbacks.
        for ((sid, user) in outUsers) {
            entries?.get(sid)?.put("user", user.h2ConnectDiagnostics())
        }
        return out
    }

    /** Queue [user] for a CONNECT to [authority] ("host:port"). */
    fun attachUser(user: KLH2ConnectStreamUser, authority: String) = queue.dispatch {
        // A rejected user is ended on the queue with Unprocessed and this connection as sender, so
        // the caller can retry it on another connection.
        if (state == State.Closed || goingAway || retired) {
            // This connection takes no new streams; the stream never started.
            user.h2ConnectionStreamDidEnd(this, KLH2ConnectException(KLH2ConnectException.Code.ConnectionLost, "the HTTPS proxy connection is closing"), KLH2ConnectStreamDisposition.Unprocessed)
            return@dispatch
        }
        val entry = KLH2ConnectStreamEntry(user, authority)
        byUser[user] = entry
        everUsed = true
        // The stream opens now only when the session is up. Otherwise the entry waits in pending
        // for becomeReady.
        if (state == State.Ready) { openStream(entry); flush() } else pending.add(entry)
        streamCountChanged()
    }

    // --- establishment ------------------------------------------------------

    private fun startConnecting() {
        // Makes start idempotent; only the first call from Idle dials.
        if (state != State.Idle) return
        state = State.Connecting
        val host = endpoint.tlsServerName()
        val socket = endpoint.newHTTP2TLSSocket(transport)
        // A null socket means the endpoint cannot build a TLS socket for its settings. The log
        // message ties this to the fingerprint=mono profile.
        if (socket == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask)
                KLLogManager.logFromCaller({ "[H2C] ${logName()}: fingerprint=mono needs the uTLS stack, which this connection cannot use" }, level)
            tearDown(KLH2ConnectException(KLH2ConnectException.Code.ConnectFailed,
                "fingerprint=mono is not available for this connection"), abrupt = true)
            return
        }
        // The delegate is set before connect, so no callback is missed.
        socket.delegate = this
        tls = socket
        // Connect timeout: no TLS session to the server after 10 s kills the connection.
        val token = ++livenessToken
        // The timer acts only if this is still the same dial. becomeReady and tearDown both bump
        // livenessToken, which voids it.
        after(DIAL_TIMEOUT_MILLIS) {
            if (state == State.Connecting && livenessToken == token) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask)
                    KLLogManager.logFromCaller({ "[H2C] ${logName()}: no TLS connection to the server after 10 s" }, level)
                tearDown(KLH2ConnectException(KLH2ConnectException.Code.ConnectFailed,
                    "timed out connecting to the HTTPS proxy"), abrupt = true)
            }
        }
        socket.connect(endpoint.serverHost, endpoint.serverPort, false,
            host, endpoint.skipVerify, endpoint.offeredALPN)
    }

    /**
     * Runs once ALPN has chosen h2. The window sizes are set before startWithoutStream, so the
     * first SETTINGS carry them.
     */
    private fun becomeReady() {
        val socket = tls ?: return
        val s = KLHTTP2ClientSession("h2connect", false)
        s.connectionWindow = CONNECTION_WINDOW
        s.initialStreamWindow = STREAM_WINDOW
        s.connectionObserver = this
        // If the session cannot start, the socket is torn down abruptly; pending users end through
        // tearDown with Unprocessed.
        if (!s.startWithoutStream()) {
            tearDown(KLH2ConnectException(KLH2ConnectException.Code.ConnectFailed,
                "could not start the HTTP/2 session"), abrupt = true)
            return
        }
        session = s
        state = State.Ready
        // From here the connection idles like any other; the silence timeout rules it.
        ++livenessToken
        // Counts the handshake as a read, so the first silence check measures from now.
        lastReadAt = System.nanoTime()
        negotiatedProtocol = "h2"
        val level = KLLogLevel.Info
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask)
            KLLogManager.logFromCaller({ "[H2C] ${logName()}: HTTP/2 connection up" }, level)
        // Starts the read loop; each tcpSocketDidRead asks for the next chunk.
        socket.read()
        // The owner learns of readiness before pending streams open, so peerStreamLimit may still
        // be MAX_VALUE here.
        owner.h2ConnectionDidBecomeReady(this)
        // The list is copied and cleared first, so openStream failures, which call users back, see
        // an empty pending list.
        val waiting = ArrayList(pending)
        pending.clear()
        for (e in waiting) openStream(e)
        flush()
        streamCountChanged()
    }

    /**
     * Builds the CONNECT request from the method, the authority ("host:port") and optional proxy
     * credentials. It registers the entry under the stream id the session returns.
     */
    private fun openStream(entry: KLH2ConnectStreamEntry) {
        val s = session ?: return
        val headers = ArrayList<Pair<String, String>>()
        headers.add(":method" to "CONNECT")
        headers.add(":authority" to entry.authority)
        endpoint.proxyAuthorization()?.let { headers.add("proxy-authorization" to it) }
        // The session leaves END_STREAM off the HEADERS when endStream is true: the tunnel stays open.
        val ephemeral = s.openStream(headers, endStream = true, user = this, consumerPaced = true, tunnel = true)
        // A negative id means the session refused a new stream. The user is dropped from byUser
        // and ended with Unprocessed; the caller still runs streamCountChanged.
        if (ephemeral < 0) {
            // The session took no new stream; the user's stream never started.
            val user = entry.user
            entry.user = null
            user?.let { byUser.remove(it) }
            user?.h2ConnectionStreamDidEnd(this, KLH2ConnectException(
                KLH2ConnectException.Code.ConnectionLost, "the HTTP/2 connection took no new stream"),
                KLH2ConnectStreamDisposition.Unprocessed)
            return
        }
        entry.streamID = ephemeral
        byStream[ephemeral] = entry
        streamsOpened++
        noteSent()
    }

    // --- data path ----------------------------------------------------------

    private fun writeData(entry: KLH2ConnectStreamEntry, body: ByteArray) {
        // A user that left, or an entry not yet opened, drops the data.
        val user = entry.user ?: return
        if (entry.streamID < 0) return   // still queued
        val s = session ?: return
        // When the session refuses the data, the stream is reset and its user ended with Ended;
        // the user does not get a completion for this write.
        if (!s.writeDataToStream(entry.streamID, body)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask)
                KLLogManager.logFromCaller({ "[H2C] ${logName()}: stream ${entry.streamID} refused a write" }, level)
            // RST_STREAM(INTERNAL_ERROR) = 0x2
            resetEntry(entry, 2L)
            user.h2ConnectionStreamDidEnd(this, KLH2ConnectException(
                KLH2ConnectException.Code.ConnectionLost, "the HTTP/2 stream took no more data"),
                KLH2ConnectStreamDisposition.Ended)
            flush()
            streamCountChanged()
            return
        }
        // owedWrites counts writes accepted since the user's last completion.
        // releaseCompletedWrites reports the whole count in one callback and then zeroes it.
        entry.owedWrites++
        if (entry.owedWrites == 1) owing.add(entry)   // listed once while it owes completions
        noteSent()
        flush()
    }

    /** Drop an entry under the queue: drain accounting, mapping, and (if running) reset its stream. */
    private fun resetEntry(entry: KLH2ConnectStreamEntry, code: Long) {
        // After this, the entry is unreachable by user, by stream id and by owed-write list. A
        // later writeData or consumeBytes for the user does nothing.
        entry.user?.let { byUser.remove(it) }
        dropOwing(entry)
        if (entry.streamID >= 0) {
            val sid = entry.streamID
            byStream.remove(sid)
            // The RST goes out on a later queue turn. When this is called from a session callback,
            // such as receiving body, resetStream runs after that callback has returned.
            resetStreamLater(sid, code)
        }
    }

    /** Sends RST_STREAM for [streamID] on a later turn of the queue. */
    private fun resetStreamLater(streamID: Int, errorCode: Long) {
        // If the connection tore down in between, session is null and no RST is sent.
        queue.dispatch {
            session?.let { it.resetStream(streamID, errorCode); flush() }
        }
    }

    /**
     * Only sends on a Ready connection feed the liveness check.
     */
    private fun noteSent() {
        if (state != State.Ready) return
        lastSentAt = System.nanoTime()
        // One read answers everything sent before it: a later send re-arms after a read.
        if (!silenceCheckArmed && !pingOutstanding) armSilenceCheck(lastSentAt)
    }

    /**
     * The timer fires SILENCE_BEFORE_PING_MILLIS after the send, not after arming. For a send 2 s
     * ago, remaining is 3000 ms. For one 7 s ago, it is -2000 and max clamps it to 50 ms.
     */
    private fun armSilenceCheck(sentAt: Long) {
        silenceCheckArmed = true
        val remaining = TimeUnit.NANOSECONDS.toMillis(sentAt - System.nanoTime()) + SILENCE_BEFORE_PING_MILLIS
        val token = livenessToken
        after(max(50L, remaining)) {
            // A teardown bumps livenessToken, which voids this check. becomeReady bumps it too,
            // but only before any check can be armed.
            if (livenessToken != token || state != State.Ready) return@after
            silenceCheckArmed = false
            // A read since the send proves the path alive. A later unanswered send may still need
            // its own check.
            if (lastReadAt >= sentAt) { checkSilenceAfterLaterSend(); return@after }
            sendPing()
        }
    }

    /**
     * Re-arms for the newest send when nothing is pending and sends have gone out since the last
     * read.
     */
    private fun checkSilenceAfterLaterSend() {
        if (state != State.Ready || silenceCheckArmed || pingOutstanding) return
        if (lastSentAt > lastReadAt) armSilenceCheck(lastSentAt)
    }

    private fun sendPing() {
        val s = session ?: return
        // If the session will not send a PING, nothing is armed. The next noteSent can try again.
        if (!s.sendPing()) return
        pingOutstanding = true
        val sent = System.nanoTime()
        flush()
        val token = livenessToken
        // The PING is judged by any read after it was sent, not only its ACK. Any traffic from the
        // server within PING_TIMEOUT_MILLIS keeps the connection.
        after(PING_TIMEOUT_MILLIS) {
            if (livenessToken != token || state != State.Ready) return@after
            pingOutstanding = false
            if (lastReadAt >= sent) { checkSilenceAfterLaterSend(); return@after }
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask)
                KLLogManager.logFromCaller({ "[H2C] ${logName()}: no answer to PING in 5 s; dropping the connection and its ${byStream.size} tunnels" }, level)
            tearDown(KLH2ConnectException(KLH2ConnectException.Code.PingTimeout, "the HTTPS proxy stopped answering"), abrupt = true)
        }
    }

    // --- bytes down the TLS socket (with the in-flight-write backlog cap) ----

    private fun flush() {
        // Drains every frame the session has buffered. Each frame is written directly or parked in
        // heldFrames.
        val s = session ?: return
        val socket = tls ?: return
        var wire = s.drainSendBuffer()
        while (wire != null && wire.isNotEmpty()) {
            // The cap is checked before adding, so one frame can push inFlightBytes past it. With
            // a 4 MiB cap and 3.9 MiB in flight, a 200 KiB frame is written and the next is held.
            // Once anything is held, every later frame is held too, so order is preserved.
            if (heldFrames.isEmpty() && inFlightBytes < SOCKET_BACKLOG) writeToTransport(socket, wire)
            else { heldFrames.addLast(wire); heldBytes += wire.size }
            wire = s.drainSendBuffer()
        }
        // New room may have opened for write completions, so owed users are checked.
        releaseCompletedWrites()
    }

    /**
     * The byte count is recorded before the write, matching the length tcpSocketDidWrite will pop.
     */
    private fun writeToTransport(socket: KLTCPBaseSocket, wire: ByteArray) {
        inFlightLengths.addLast(wire.size)
        inFlightBytes += wire.size
        socket.write(wire, null)
    }

    /**
     * Called after each socket write completion. It moves held frames to the socket in order until
     * the cap is reached again.
     */
    private fun writeHeldFrames() {
        val socket = tls ?: return
        while (heldFrames.isNotEmpty() && inFlightBytes < SOCKET_BACKLOG) {
            val wire = heldFrames.removeFirst()
            heldBytes -= min(heldBytes, wire.size.toLong())
            writeToTransport(socket, wire)
        }
    }

    /** Completions for every owed write whose stream's pending output is under the cap. */
    private fun releaseCompletedWrites() {
        // Nobody is released while inFlightBytes plus heldBytes exceeds SOCKET_BACKLOG. This slows
        // every writing user together when the socket falls behind.
        val s = session ?: return
        if (owing.isEmpty() || inFlightBytes + heldBytes > SOCKET_BACKLOG) return
        // Iterates over a copy because dropOwing removes from owing, and a user's callback may
        // call back into this connection.
        for (entry in owing.toList()) {
            val user = entry.user
            if (entry.streamID < 0 || user == null) { dropOwing(entry); continue }
            // A stream whose session-side buffer is over STREAM_BACKLOG keeps its owed writes. It
            // is rechecked on the next write completion or drain.
            if (s.outboundBufferedBytes(entry.streamID) > STREAM_BACKLOG) continue
            val owedWrites = entry.owedWrites
            dropOwing(entry)
            user.h2ConnectionDidCompleteWrites(this, owedWrites)
        }
    }

    /**
     * Zeroing owedWrites keeps the "listed once while owing" rule. The identity removal avoids
     * relying on the entry's equals.
     */
    private fun dropOwing(entry: KLH2ConnectStreamEntry) {
        if (entry.owedWrites > 0) { entry.owedWrites = 0; owing.removeAll { it === entry } }
    }

    // --- streams ------------------------------------------------------------

    private fun streamCountChanged() {
        // Counts queued and running streams. It publishes the count, cancels any idle timer when
        // streams remain, and decides on close when none do.
        val count = pending.size + byStream.size
        streamCount = count
        if (state == State.Closed) return
        if (count > 0) {
            idleToken++      // cancels a pending idle close
            return
        }
        if (state != State.Ready) return
        // A going-away or retired connection closes gracefully as soon as nothing runs.
        if (goingAway || retired) { tearDown(null, abrupt = false); return }
        // A prewarmed connection nobody ever used closes after 30 s; any other closes after 60 s
        // idle.
        val timeout = if (prewarm && !everUsed) UNUSED_PREWARM_TIMEOUT_MILLIS else IDLE_TIMEOUT_MILLIS
        val token = ++idleToken
        after(timeout) {
            // The timer also rechecks the count, in case a stream was queued after the bump
            // without going through this method.
            if (idleToken != token || state != State.Ready) return@after
            val remaining = pending.size + byStream.size
            if (remaining > 0) return@after
            val level = KLLogLevel.Verbose
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask)
                KLLogManager.logFromCaller({ "[H2C] ${logName()}: idle for ${timeout / 1000} s after ${streamsOpened} tunnels; closing" }, level)
            tearDown(null, abrupt = false)
        }
    }

    /**
     * How a stream's end reads to its user: it never started (Unprocessed), it ended (Ended),
     * or the server refuses CONNECT (RefusesConnect).
     */
    private fun disposition(entry: KLH2ConnectStreamEntry, e: Exception?): KLH2ConnectStreamDisposition {
        // Checks run in order, so the first match wins. With GOAWAY lastStreamId 5, stream 7 is
        // Unprocessed but stream 3 is judged below.
        if (e is KLHTTP2StreamUnprocessedException) return KLH2ConnectStreamDisposition.Unprocessed
        if (e is KLHTTP2StreamResetException && e.unprocessed)
            return KLH2ConnectStreamDisposition.Unprocessed
        if (e is KLHTTP2GoAwayException && entry.streamID > e.lastStreamId)
            return KLH2ConnectStreamDisposition.Unprocessed
        // A status always decides. A 405 before any 2xx gives RefusesConnect; after a 200 on
        // another stream it gives Ended.
        if (entry.statusSeen) {
            // The server did answer this stream. 400/405/501 count as refusing CONNECT only
            // while no tunnel on this connection has succeeded; any other status just ends it.
            val refused = entry.status == 400 || entry.status == 405 || entry.status == 501
            return if (refused && !hasSucceeded) KLH2ConnectStreamDisposition.RefusesConnect
                   else KLH2ConnectStreamDisposition.Ended
        }
        // A stream closed with no error and no status counts as Ended.
        if (e == null) return KLH2ConnectStreamDisposition.Ended
        if (e is KLHTTP2StreamResetException) {
            // No status, no session error: before any success a RST_STREAM(PROTOCOL_ERROR = 0x1)
            // is the refusal; anything else ends this tunnel without condemning the protocol.
            return if (!hasSucceeded && e.errorCode == 1L)
                KLH2ConnectStreamDisposition.RefusesConnect else KLH2ConnectStreamDisposition.Ended
        }
        // After a success, a GOAWAY or protocol error falls through to Unprocessed, as does any
        // other error.
        if (!hasSucceeded) {
            if (e is KLHTTP2GoAwayException) {
                if (e.errorCode == 1L) return KLH2ConnectStreamDisposition.RefusesConnect
            } else if (e is KLHTTP2ProtocolException) {
                // The session died of a protocol error under this stream.
                return KLH2ConnectStreamDisposition.RefusesConnect
            }
        }
        return KLH2ConnectStreamDisposition.Unprocessed
    }

    // --- teardown -----------------------------------------------------------

    /**
     * [abrupt]: close the socket at once. Otherwise a connection that was up closes only after
     * the bytes already handed to the socket are written.
     */
    private fun tearDown(error: Exception?, abrupt: Boolean) {
        // wasUp is captured before the state change; only a Ready connection may close gracefully.
        val wasUp = state == State.Ready
        if (state == State.Closed) return
        // Closed is set first, so user callbacks below that call back in find attachUser refusing
        // and the other calls doing nothing.
        state = State.Closed
        ++livenessToken
        ++idleToken
        val s = session; session = null
        // The session stops reporting to this connection before it is force-closed.
        s?.connectionObserver = null
        s?.forceClose()
        val socket = tls; tls = null
        // The delegate is cleared before close, so this socket's close callback does not come back
        // through tcpSocketDidClose.
        socket?.delegate = null
        if (!abrupt && wasUp) socket?.closeAfterWriting() else socket?.close()

        // Users always get a non-null error. The owner below gets the original, which is null for
        // an idle or retire-driven close.
        val error2 = error ?: KLH2ConnectException(
            KLH2ConnectException.Code.ConnectionLost, "the HTTPS proxy connection closed")
        val notify = pending.toMutableList<KLH2ConnectStreamEntry>()
        val running = byStream.values.toList()
        // The maps are emptied before any user is called, so a user that resets or finishes itself
        // during the callback finds nothing to act on.
        pending.clear(); byStream.clear(); byUser.clear(); owing.clear()
        // Frames never handed to the socket are dropped with the connection.
        heldFrames.clear(); heldBytes = 0
        streamCount = 0
        // Queued entries never sent HEADERS, so they always end as Unprocessed.
        for (entry in notify) {
            val user = entry.user; entry.user = null
            user?.h2ConnectionStreamDidEnd(this, error2, KLH2ConnectStreamDisposition.Unprocessed)
        }
        // Running entries are classified by disposition. That depends on the status they saw and
        // on hasSucceeded.
        for (entry in running) {
            val user = entry.user; entry.user = null
            user?.h2ConnectionStreamDidEnd(this, error2, disposition(entry, error2))
        }
        if (wasUp) {
            val level = KLLogLevel.Verbose
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask)
                KLLogManager.logFromCaller({
                    val suffix = if (error == null || error.message == null) "" else " (${error.message})"
                    "[H2C] ${logName()}: closed after ${streamsOpened} tunnels$suffix"
                }, level)
        }
        owner.h2ConnectionDidClose(this, error)
    }

    /**
     * Gives up on HTTP/2 without closing the socket. It detaches the TLS socket and passes it,
     * with the users still queued, to the owner.
     */
    private fun handOverAsHTTP1(alpn: String?) {
        negotiatedProtocol = "http/1.1"
        val level = KLLogLevel.Info
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask)
            KLLogManager.logFromCaller({
                val negotiated = if (alpn.isNullOrEmpty()) "no ALPN" else alpn
                "[H2C] ${logName()}: server selected $negotiated; HTTP/1.1 from here"
            }, level)
        // Closed and the token bumps stop the dial timer and any later tearDown from acting.
        state = State.Closed
        ++livenessToken
        ++idleToken
        val socket = tls ?: return
        tls = null
        socket.delegate = null
        // Only queued users are carried over. No stream can be running, because the session never
        // started.
        val carried = pending.mapNotNull { it.user }
        pending.clear(); byUser.clear(); streamCount = 0
        owner.h2ConnectionDidNegotiateHTTP1(this, socket, carried)
    }

    // --- KLTCPSocketDelegate ------------------------------------------------

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        // Ignores callbacks from a replaced socket, and any arriving after the connection left
        // Connecting.
        queue.dispatch {
            if (socket !== tls || state != State.Connecting) return@dispatch
            val alpn = socket.negotiatedApplicationProtocol
            if (alpn == "h2") { becomeReady(); return@dispatch }
            if (endpoint.h2Only) {
                val selected = if (alpn.isNullOrEmpty()) "nothing" else alpn
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask)
                    KLLogManager.logFromCaller({ "[H2C] ${logName()}: server did not select h2 (it selected $selected)" }, level)
                tearDown(KLH2ConnectException(KLH2ConnectException.Code.NoHTTP2,
                    "the proxy server does not speak HTTP/2"), abrupt = true)
                return@dispatch
            }
            // Any ALPN other than h2, including none, becomes HTTP/1.1 when the endpoint allows
            // it.
            handOverAsHTTP1(alpn)   // null ALPN is an HTTP/1.1 server too
        }
    }

    /**
     * lastReadAt is stamped before the session sees the bytes, so a PING ACK inside them already
     * counts as a later read.
     */
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        queue.dispatch {
            if (socket !== tls || state != State.Ready) return@dispatch
            lastReadAt = System.nanoTime()
            session?.receiveBytes(data)
            // receiveBytes can fail the session and run tearDown through h2LinkDidFail. Then
            // nothing more is flushed or read.
            if (state != State.Ready) return@dispatch   // the session died in this read
            flush()
            // The next read is requested only after this chunk is processed, so reads never
            // overlap.
            tls?.read()
        }
    }

    /**
     * Each completion retires the oldest in-flight length. min keeps inFlightBytes from going
     * negative.
     */
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
        queue.dispatch {
            if (socket !== tls || state != State.Ready) return@dispatch
            inFlightLengths.removeFirstOrNull()?.let { inFlightBytes -= min(inFlightBytes, it.toLong()) }
            writeHeldFrames()
            releaseCompletedWrites()
        }
    }

    /**
     * Closes during the dial become ConnectFailed or NoHTTP2. Closes after that pass the socket's
     * own error to tearDown.
     */
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        queue.dispatch {
            if (socket !== tls) return@dispatch
            if (state == State.Connecting) {
                // An h2Only endpoint turns a TLS alert refusing every offered ALPN protocol into
                // NoHTTP2. The generic connect failure is not used.
                if (endpoint.h2Only && isNoApplicationProtocolAlert(error)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask)
                        KLLogManager.logFromCaller({ "[H2C] ${logName()}: server does not speak h2 (it refused the handshake with no_application_protocol)" }, level)
                    tearDown(KLH2ConnectException(KLH2ConnectException.Code.NoHTTP2,
                        "the proxy server does not speak HTTP/2", error), abrupt = true)
                    return@dispatch
                }
                // The profile note is only added to the log line.
                val profile = if (endpoint.tlsProfile === KLH2ConnectTLSProfile.Mono) " under fingerprint=mono (TLS 1.3 only)" else ""
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask)
                    KLLogManager.logFromCaller({ "[H2C] ${logName()}: could not connect$profile: ${error?.message ?: "closed"}" }, level)
                tearDown(KLH2ConnectException(KLH2ConnectException.Code.ConnectFailed,
                    error?.message ?: "could not connect to the HTTPS proxy", error), abrupt = true)
                return@dispatch
            }
            tearDown(error, abrupt = true)
        }
    }

    /** Whether [error] or one of its first causes reports a no_application_protocol TLS alert. */
    private fun isNoApplicationProtocolAlert(error: Throwable?): Boolean {
        // Walks the error and at most 7 causes, 8 links in all. A cycle in the cause chain cannot
        // loop forever.
        var current = error
        var depth = 0
        while (current != null && depth < 8) {
            val message = current.message.orEmpty()
            if (current is SSLException &&
                message.contains("no_application_protocol", ignoreCase = true)) return true
            // Matches the alert by number when the message lacks the name. "sent alert 2/120"
            // matches, but "sent alert 2/1200" does not, because of the \b.
            if (NO_APPLICATION_PROTOCOL_ALERT.containsMatchIn(message)) return true
            current = current.cause
            depth++
        }
        return false
    }

    // --- KLHTTP2LinkUser ----------------------------------------------------

    override fun h2LinkStreamDidReceiveStatus(streamID: Int, status: Int) {
        // Only a stream's first status is kept, and any 2xx marks the connection as able to
        // tunnel.
        val entry = byStream[streamID] ?: return
        if (entry.statusSeen) return
        entry.statusSeen = true; entry.status = status
        if (status in 200..299) hasSucceeded = true
        entry.user?.h2ConnectionDidReceiveStatus(this, status)
    }

    /**
     * Body for a stream whose user has gone is answered with CANCEL. The count update is queued
     * because the entry just left byStream.
     */
    override fun h2LinkStreamDidReceiveBody(streamID: Int, data: ByteArray) {
        val entry = byStream[streamID] ?: return
        val user = entry.user
        if (user == null) {
            // DATA for a stream whose user has left: cancel the stream.
            resetEntry(entry, 8L)
            queue.dispatch { streamCountChanged() }
            return
        }
        user.h2ConnectionDidReceiveData(this, data)
    }

    /**
     * The session's close is the normal end of a stream. The user is unmapped before it is told,
     * so calls it makes in the callback find no entry.
     */
    override fun h2LinkStreamDidClose(streamID: Int, error: Exception?) {
        val entry = byStream.remove(streamID) ?: return
        dropOwing(entry)
        val user = entry.user
        entry.user = null
        user?.let { byUser.remove(it) }
        user?.h2ConnectionStreamDidEnd(this, error, disposition(entry, error))
        // Queued to run after the session's callback returns; it may close an idle, going-away or
        // retired connection.
        queue.dispatch { streamCountChanged() }
    }

    /**
     * The session reports its buffers drained; owed completions may now fit under STREAM_BACKLOG.
     */
    override fun h2LinkDidDrain() {
        queue.dispatch { releaseCompletedWrites() }
    }

    /**
     * A session failure always tears down abruptly; a null error still closes, only without a log
     * line.
     */
    override fun h2LinkDidFail(error: Exception?) {
        queue.dispatch {
            if (error != null) {
                val level = KLLogLevel.Info
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask)
                    KLLogManager.logFromCaller({ "[H2C] ${logName()}: HTTP/2 session ended: ${error.message}" }, level)
            }
            tearDown(error, abrupt = true)
        }
    }

    // --- KLHTTP2ConnectionObserver ------------------------------------------

    override fun h2SessionDidReceivePeerSettings(maxConcurrentStreams: Long?) {
        // Only the concurrency limit is kept from the peer's SETTINGS.
        peerStreamLimit = maxConcurrentStreams ?: Long.MAX_VALUE
        if (maxConcurrentStreams != null) {
            val level = KLLogLevel.Verbose
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask)
                KLLogManager.logFromCaller({ "[H2C] ${logName()}: server allows $maxConcurrentStreams concurrent streams" }, level)
        }
    }

    /**
     * An ACK clears the outstanding PING and re-arms for any sends made while it was pending.
     */
    override fun h2SessionDidReceivePingAck() {
        pingOutstanding = false
        checkSilenceAfterLaterSend()
    }

    /**
     * Running tunnels keep working after GOAWAY; the owner is told so it can dial a replacement.
     */
    override fun h2SessionIsGoingAway(lastAcceptedStreamID: Int) {
        // No new streams from here; the connection closes once its running tunnels end.
        goingAway = true
        val level = KLLogLevel.Info
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask)
            KLLogManager.logFromCaller({ "[H2C] ${logName()}: server sent GOAWAY after ${streamsOpened} tunnels; ${byStream.size} still running" }, level)
        owner.h2ConnectionIsGoingAway(this)
        // Queued so a connection with no streams closes right after this callback.
        queue.dispatch { streamCountChanged() }
    }

    // --- helpers ------------------------------------------------------------

    internal fun logName() = "#$serial ${KLLogManager.boundedString(endpoint.policyName ?: endpoint.serverHost, 128)}"

    /**
     * The shared timer thread only schedules; the work always runs on this connection's queue.
     * Tasks are never cancelled, so each caller's token check is what disarms one.
     */
    private fun after(millis: Long, work: () -> Unit) {
        TIMER.schedule(Runnable { queue.dispatch(work) }, millis, TimeUnit.MILLISECONDS)
    }

    /**
     * Timeouts are in milliseconds. Windows and backlogs are in bytes and are smaller on Android.
     */
    companion object {
        /**
         * Has the same value as peerStreamLimit's "no limit yet" default.
         */
        const val UNKNOWN_LIMIT = Long.MAX_VALUE
        private const val IDLE_TIMEOUT_MILLIS = 60_000L
        private const val UNUSED_PREWARM_TIMEOUT_MILLIS = 30_000L
        private const val DIAL_TIMEOUT_MILLIS = 10_000L
        private const val PING_TIMEOUT_MILLIS = 5_000L
        private const val SILENCE_BEFORE_PING_MILLIS = 5_000L
        /**
         * How long a half-closed stream may wait for the server to close it before finishUser's
         * timer resets it.
         */
        private const val FINISH_GRACE_MILLIS = 10_000L

        /** TLS alert 120 (no_application_protocol) as some TLS stacks spell it in their messages. */
        private val NO_APPLICATION_PROTOCOL_ALERT = "sent alert \\d+/120\\b".toRegex()

        /**
         * Detects an Android runtime from the standard JVM system properties; a missing property
         * reads as empty.
         */
        private val ANDROID = run {
            val runtime = System.getProperty("java.runtime.name").orEmpty().lowercase(Locale.ROOT)
            val vm = System.getProperty("java.vm.name").orEmpty().lowercase(Locale.ROOT)
            runtime.contains("android") || vm.contains("dalvik") || vm.contains("art")
        }
        /**
         * Android: stream window 1 MiB, connection window 8 MiB. Elsewhere: 16 MiB and 64 MiB.
         */
        internal val STREAM_WINDOW = if (ANDROID) 1 shl 20 else 16 shl 20
        internal val CONNECTION_WINDOW = if (ANDROID) 8L shl 20 else 64L shl 20
        /**
         * STREAM_BACKLOG is 256 KiB on Android and 1 MiB elsewhere. SOCKET_BACKLOG is four times
         * that: 1 MiB or 4 MiB.
         */
        private val STREAM_BACKLOG = if (ANDROID) 256 shl 10 else 1 shl 20
        private val SOCKET_BACKLOG = 4L * STREAM_BACKLOG

        private val SERIAL = AtomicLong()
        /**
         * One daemon thread serves every connection's timers and does not keep the process alive.
         */
        private val TIMER = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
            Thread(runnable, "KL.H2Connect.timer").apply { isDaemon = true }
        }).apply { removeOnCancelPolicy = true }
    }
}
