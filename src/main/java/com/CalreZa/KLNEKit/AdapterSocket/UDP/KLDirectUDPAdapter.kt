/*
 * Relays UDP datagrams from clients straight to their destinations, with one KLUDPSocket per
 * session. A write is queued by internalWrite onto the serial queue, where
 * findOrCreateSocketForHost reuses or opens the socket for the session key and the data is written
 * to it. Replies arrive on socket callbacks, are dropped if they loop back, and are then queued
 * again so that deliverReceivedData can hand them to the delegate. The sessions, times and
 * sessionLRU collections are kept in step and changed only on the queue. A timer sweep closes idle
 * sessions, and LRU eviction keeps their number at or below maxSessionCount.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import datagram.ReceivedDatagram
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.InetAddress
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * UDP adapter that sends every client session directly through its own
 * [KLUDPSocket]. Sessions are keyed by the client address and the
 * destination address family, and idle sessions are swept by the timer.
 */
class KLDirectUDPAdapter : KLBaseUDPAdapter(), KLTimerDelegate, KLUDPSocketDelegate {
    companion object {
        /**
         * Minimum spacing, in seconds, between repeated looped-reply warnings, passed to
         * shouldLogWarningForKey.
         */
        private const val LOOP_DROP_LOG_INTERVAL_SECONDS = 5.0
        private const val DEFAULT_MAX_SESSION_COUNT = 64
        val sharedInstance: KLDirectUDPAdapter = KLDirectUDPAdapter()
    }

    init {
        // Marks the adapter usable as soon as it is built; sockets are opened only when a session
        // first needs one.
        isReady = true
    }

    /**
     * Serializes all work on sessions, times, sessionLRU and timerRegistered; it is created lazily
     * on first use.
     */
    private val queue: KLSerialQueue by lazy {
        KLSerialQueue("KLDirectUDPAdapter")
    }
    /**
     * Maps each session key from sessionKey to the socket that currently backs it.
     */
    private var sessions: MutableMap<String, KLUDPSocket> = LinkedHashMap()
    /**
     * Last activity time per key, from KLTimerManager.getTime, compared with nowSec by the idle
     * sweep.
     */
    private var times: MutableMap<String, Float> = LinkedHashMap()
    /**
     * Insertion order records recency: the first element is the least recently used key and
     * touchSession moves a key to the end.
     */
    private val sessionLRU: LinkedHashSet<String> = LinkedHashSet()
    /**
     * Mirrors timer registration so that updateSweep calls register or unregister only when that
     * state changes.
     */
    private var timerRegistered: Boolean = false

    /** Maximum concurrent UDP relay sockets. */
    var maxSessionCount: Int = DEFAULT_MAX_SESSION_COUNT

    /** Absolute time of the next scheduled idle sweep. */
    @Volatile
    private var nextSweep: Float = Float.POSITIVE_INFINITY

    /** Whether the last failed socket open was refused by protect. */
    private var lastOpenRefusedByProtect: Boolean = false

    /** Whether the last failed socket open was refused because no network was available. */
    private var lastOpenRefusedByOffline: Boolean = false

    internal fun activeSessionCount(): Int {
        // Read through queue.sync so the count is taken between, not during, session changes.
        return queue.sync { sessions.size }
    }

    fun closeAllSessions() {
        // Disposes each socket and empties all three collections; updateSweep then sets nextSweep
        // to infinity and unregisters from the timer.
        queue.sync {
            for (socket in sessions.values) {
                socket.dispose()
            }
            sessions.clear()
            times.clear()
            sessionLRU.clear()
            updateSweep()
        }
    }

    override fun onSecondPassed(nowSec: Float) {
        // Cheap check so that most ticks do nothing else.
        if (nowSec < nextSweep) return
        // Reset before dispatching so that later ticks queue no duplicate sweep; updateSweep sets
        // the real next time at the end.
        nextSweep = Float.POSITIVE_INFINITY
        queue.dispatch {
            // Expire after 60 idle seconds. updateSweep schedules at oldest plus 61, so if the
            // oldest activity was at 100, the sweep runs at 161 and 161 minus 100 is 61, which
            // exceeds the cutoff.
            val cutoff = 60f
            // Iterates over a copy because removeSession changes sessions inside the loop.
            for (key in ArrayList(sessions.keys)) {
                val socket = sessions[key]
                if (socket == null) {
                    removeSession(key)
                    continue
                }
                // A key with no recorded time counts from 0 and is expired once nowSec passes 60.
                val lastTime = times[key] ?: 0f
                if (socket.isClosed || nowSec - lastTime > cutoff) {
                    val level = KLLogLevel.Verbose
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "UDP socket ${socket.fromHost}:${socket.fromPort} -> " +
                                "${socket.remoteHost}:${socket.remotePort} timeout"
                        }, level)
                    }
                    // The session is removed before close, so a later close callback finds a
                    // different socket or none under the key and changes nothing.
                    removeSession(key)
                    socket.close()
                }
            }
            // Reschedules from the remaining times and unregisters from the timer if no sessions
            // are left.
            updateSweep()
        }
    }

    override fun internalWrite(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int,
    ) {
        // All session lookup and socket creation happen on the queue, never on the caller's
        // thread.
        queue.dispatch {
            writeInternalNow(fromHost, fromPort, toHost, toPort, tag, data)
        }
    }

    private fun writeInternalNow(
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int,
        data: ByteArray,
    ) {
        // A null result means the open failed; the two lastOpenRefused flags set by
        // findOrCreateSocketForHost choose the log message.
        val socket = findOrCreateSocketForHost(fromHost, fromPort, toHost, toPort) ?: run {
            // Open failed: log the reason and report the tag as not sent.
            if (lastOpenRefusedByProtect) {
                val level = KLLogLevel.Developer
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "UDP($tag) not sent: protect refused source=$fromHost:$fromPort destination=$toHost:$toPort"
                    }, level)
                }
            } else if (lastOpenRefusedByOffline) {
                val level = KLLogLevel.Developer
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "UDP($tag) not sent: there is no network source=$fromHost:$fromPort destination=$toHost:$toPort"
                    }, level)
                }
            } else {
                val level = KLLogLevel.Info
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "UDP($tag) socket open failed source=$fromHost:$fromPort destination=$toHost:$toPort; packet ignored"
                    }, level)
                }
            }
            // A tag of -1 gets no callback; any other tag is reported as not sent.
            if (tag != -1) delegate?.didNotSendUDPTag(tag)
            return
        }
        // The key ignores the destination address and port, so one socket may serve several
        // destinations; the destination is therefore passed on each write.
        socket.writeTo(data, toHost, toPort, tag)
    }

    /**
     * A reply is treated as looped when it comes from a tunnel-internal host,
     * from a kernel listening endpoint, or from this machine on the socket's
     * own local port.
     */
    internal fun isLoopedReply(host: String, port: Int, localPort: Int): Boolean {
        if (KLBaseUDPAdapter.isTunnelInternalHost(host)) {
            return true
        }
        // Ports of 0 or less skip the kernel endpoint check.
        if (port > 0 && KLBaseUDPAdapter.isKernelListeningEndpointHost(host, port)) {
            return true
        }
        // For example, a reply from this machine on port 5000 to a socket whose local port is 5000
        // is looped; an unknown local port of 0 never matches.
        return localPort > 0 && port == localPort && KLBaseUDPAdapter.isLocalMachineHost(host)
    }

    /**
     * Returns the live socket for this client's session, opening a new one
     * when there is none; returns null when the socket could not be opened.
     */
    private fun findOrCreateSocketForHost(fromHost: String, fromPort: Int, toHost: String, toPort: Int): KLUDPSocket? {
        // A live existing socket is reused, and its activity time and recency are refreshed.
        val key = sessionKey(fromHost, fromPort, toHost, toPort)
        sessions[key]?.let { existing ->
            if (!existing.isClosed) {
                times[key] = KLTimerManager.getTime()
                touchSession(key)
                return existing
            }
            // A closed socket is dropped from all collections and replaced below.
            removeSession(key)
        }
        val socket = KLUDPSocket()
        // Set before connecting, together with the key and the delegate, so that every callback
        // from this socket carries its session.
        socket.acceptAnyPeer = true
        socket.sessionTag = key
        socket.delegate = this
        socket.connectTo(toHost, toPort)
        // A closed socket right after connectTo means the open failed. The refusal flags are
        // copied only here, and are read only when null is returned.
        if (socket.isClosed) {
            lastOpenRefusedByProtect = socket.refusedByProtect
            lastOpenRefusedByOffline = socket.refusedByOffline
            // Only failures with no known reason are logged here, as a warning; writeInternalNow
            // logs them again at Info.
            if (!lastOpenRefusedByProtect && !lastOpenRefusedByOffline) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "UDP socket open failed source=$fromHost:$fromPort destination=$toHost:$toPort"
                    }, level)
                }
            }
            socket.dispose()
            return null
        }
        // The client endpoint is stored only on success, for the delegate and for later log lines.
        socket.fromHost = fromHost
        socket.fromPort = fromPort
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "UDP socket ${socket.fromHost}:${socket.fromPort}#${key.substringAfter('#', key)} opened"
            }, level)
        }
        // Time and recency are recorded before eviction, so the new session is the newest and is
        // never the one evicted.
        times[key] = KLTimerManager.getTime()
        sessions[key] = socket
        touchSession(key)
        evictLRUSessionsIfNeeded()
        updateSweep()
        return socket
    }

    private fun removeSession(key: String) {
        times.remove(key)
        sessions.remove(key)?.dispose()
        sessionLRU.remove(key)
        updateSweep()
    }

    private fun evictLRUSessionsIfNeeded() {
        val max = maxSessionCount
        // A limit of zero or less turns eviction off.
        if (max <= 0) return
        // With a limit of 64 and 65 keys, one pass closes and removes the first key in sessionLRU.
        while (sessionLRU.size > max) {
            val oldest = sessionLRU.firstOrNull() ?: break
            sessions[oldest]?.let { socket ->
                val level = KLLogLevel.Verbose
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "UDP socket ${socket.fromHost}:${socket.fromPort} -> " +
                            "${socket.remoteHost}:${socket.remotePort} evicted by LRU"
                    }, level)
                }
                socket.close()
            }
            removeSession(oldest)
        }
    }

    /**
     * Session key: client host and port, the destination address family,
     * and a marker when the destination is a loopback address.
     */
    private fun sessionKey(fromHost: String, fromPort: Int, toHost: String, toPort: Int): String {
        val family = if (KLUtils.isIPv6(toHost)) "6" else "4"
        val loopbackTag = if (isLoopbackHost(toHost)) "|lo" else ""
        return "$fromHost:$fromPort#$family$loopbackTag"
    }

    private fun touchSession(key: String) {
        // Removing and then adding moves the key to the end of the insertion order.
        sessionLRU.remove(key)
        sessionLRU.add(key)
    }

    private fun isLoopbackHost(host: String): Boolean {
        return try {
            // getByName may do a name lookup for a hostname that is not a literal address; any
            // exception counts as not loopback.
            java.net.InetAddress.getByName(host).isLoopbackAddress
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Schedules the next idle sweep 61 seconds after the oldest activity time
     * and keeps the adapter registered with the timer only while sessions exist.
     */
    private fun updateSweep() {
        // Sweep at the oldest activity time plus 61 seconds, or never when no times remain.
        nextSweep = times.values.minOrNull()?.let { it + 61f } ?: Float.POSITIVE_INFINITY
        val hasTrackable = sessions.isNotEmpty()
        // Registration is changed only when sessions go from none to some or from some to none.
        if (hasTrackable == timerRegistered) return
        timerRegistered = hasTrackable
        if (hasTrackable) KLTimerManager.register(this) else KLTimerManager.unregister(this)
    }

    // ════════════════════════  KLUDPSocketDelegate  ═════════════════════

    override fun udpSocketDidSendData(socket: KLUDPSocket, data: ByteArray?, tag: Int?) {
        // Only a non-null tag is passed on to didSendUDPTag.
        tag?.let { delegate?.didSendUDPTag(it) }
    }

    override fun udpSocketDidReceiveData(socket: KLUDPSocket, data: ByteArray?, address: ReceivedDatagram) {
        if (data == null) {
            val level = KLLogLevel.Verbose
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "UDP socket ${socket.fromHost}:${socket.fromPort} received no data"
                }, level)
            }
            return
        }
        val sockAddr = address.socketAddress as? java.net.InetSocketAddress
        // A reply without an InetSocketAddress that has a resolved address is dropped without
        // logging.
        val destinationHost = sockAddr?.address?.hostAddress ?: return
        val destinationPort = sockAddr.port
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "UDP socket ${socket.fromHost}:${socket.fromPort} received ${data.size} bytes from $destinationHost:$destinationPort"
            }, level)
        }
        // Drop replies that would loop back into the tunnel or this machine.
        if (isLoopedReply(destinationHost, destinationPort, socket.localPort ?: 0)) {
            // Repeated warnings are limited to one per LOOP_DROP_LOG_INTERVAL_SECONDS for this
            // key; the packet is dropped in either case.
            if (KLLogManager.shouldLogWarningForKey("udp-direct-looped-reply", LOOP_DROP_LOG_INTERVAL_SECONDS)) {
                val warningLevel = KLLogLevel.Warning
                if (warningLevel.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "UDP direct dropped a looped reply source=$destinationHost:$destinationPort client=${socket.fromHost}:${socket.fromPort}"
                    }, warningLevel)
                }
            }
            return
        }
        // Route back through the queue so session state is only touched there.
        val key = socket.sessionTag ?: return
        // The loop check runs on the callback's thread; only the session update and the delivery
        // are moved to the queue.
        queue.dispatch {
            deliverReceivedData(key, socket, data, destinationHost, destinationPort)
        }
    }

    private fun deliverReceivedData(
        key: String,
        socket: KLUDPSocket,
        data: ByteArray,
        destinationHost: String,
        destinationPort: Int,
    ) {
        // Ignore data from a socket that no longer backs this session.
        if (sessions[key] !== socket) return
        // Incoming data counts as activity, which keeps a busy session from being swept or
        // evicted.
        times[key] = KLTimerManager.getTime()
        touchSession(key)
        // The reply's source is passed as the first address and the client endpoint as the second,
        // so the delegate can route the reply back.
        delegate?.didReceive(data, destinationHost, destinationPort, socket.fromHost, socket.fromPort, this)
    }

    override fun udpSocketDidClose(socket: KLUDPSocket, error: Error?) {
        // Session removal goes through the queue; the socket's sessionTag is its session key.
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "UDP socket ${socket.fromHost}:${socket.fromPort} closed (tag=${socket.sessionTag})"
            }, level)
        }
        // A socket without a session tag belongs to no session and is ignored.
        val key = socket.sessionTag ?: return
        queue.dispatch {
            handleSocketClosed(key, socket)
        }
    }

    private fun handleSocketClosed(key: String, socket: KLUDPSocket) {
        // The identity check stops a late close from a replaced socket from removing the newer
        // session under the same key.
        if (sessions[key] === socket) {
            removeSession(key)
        }
    }
}
