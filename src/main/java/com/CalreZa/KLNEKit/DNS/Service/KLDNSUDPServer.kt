/*
 * Forwards DNS queries to upstream resolvers over UDP, keeping one connected socket per
 * "host:port" key and reusing it for later sends. All changes to the sender map and the retired
 * list run on one serial queue, so sends, replies, timeouts, closes, expiry checks and network
 * changes apply in the order they were dispatched. A matching reply clears a sender's timeout
 * count and refreshes its idle time. Three timeouts in a row move the sender's open socket to a
 * retired list, so the next send builds a fresh socket while the old one lingers briefly. A
 * periodic expiry check closes retired sockets past their linger time and senders idle beyond 180
 * seconds.
 */
package com.CalreZa.KLNEKit.DNS.Service

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Manager.KLProtectRefusedException
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import datagram.ReceivedDatagram
import java.util.concurrent.ConcurrentHashMap

/**
 * The internal constructor takes the factory that every new upstream socket is built from.
 */
class KLDNSUDPServer internal constructor(
    delegate: KLDNSServerDelegate,
    private val socketFactory:
        () -> KLDNSUDPUpstreamSocket
) : KLDNSServerInterface(delegate),
    KLUDPSocketDelegate {

    /**
     * The factory checks socketFactoryForTesting on every call and falls back to a real upstream
     * socket when that hook is null or returns null.
     */
    constructor(delegate: KLDNSServerDelegate) : this(delegate, {
        socketFactoryForTesting?.invoke() ?: KLDNSUDPRealUpstreamSocket()
    })

    /**
     * lastTime holds the KLTimerManager time of the last send or matching reply.
     * consecutiveTimeouts is zeroed by a matching reply and triggers retirement when it reaches
     * TIMEOUTS_BEFORE_REBUILD.
     */
    data class UpstreamSender(
        val socket: KLDNSUDPUpstreamSocket,
        var lastTime: Float,
        var consecutiveTimeouts: Int = 0,
        var consecutiveSuccesses: Int = 0
    )

    /**
     * closeAt is the retirement time plus RETIRED_SOCKET_LINGER_SECONDS. For example, a socket
     * retired at 100.0 is closed by the first expiry check with nowTime of at least 103.0.
     */
    class RetiredSocket(
        val socket: KLDNSUDPUpstreamSocket,
        val closeAt: Float
    )

    /**
     * A concurrent map, because expiredCheckWithTime reads isEmpty off the queue while the queue
     * writes to it.
     */
    private val senders = ConcurrentHashMap<String, UpstreamSender>()
    /**
     * A plain list that is touched only on the queue, oldest entry first because entries are
     * appended.
     */
    private val retiredSockets = mutableListOf<RetiredSocket>()
    private val senderFindQueue by lazy {
        KLSerialQueue("KLDNSUDPServer.senderFind")
    }
    /**
     * Mirrors whether retiredSockets is non-empty, so the expiry check can skip dispatching
     * without reading the list off the queue.
     */
    @Volatile
    private var hasRetiredSockets = false

    /**
     * Closes every active and retired socket and detaches each one's delegate, then empties both
     * collections and resets the flag.
     */
    override fun networkChange() {
        senderFindQueue.dispatch {
            senders.keys.toList().forEach { key: String ->
                val sender = senders[key] ?: return@forEach
                closeAndRemoveSender(key, sender)
            }
            senders.clear()
            retiredSockets.forEach { retiredSocket: RetiredSocket -> closeSocket(retiredSocket.socket) }
            retiredSockets.clear()
            hasRetiredSockets = false
        }
    }

    /**
     * fromHost is not used. The write runs on the queue after the socket lookup, so it is ordered
     * with the other queued work.
     */
    override fun sendData(
        data: ByteArray,
        toHost: String,
        port: Int,
        fromHost: String?
    ) {
        findOrCreateSocketForHost(toHost, port) { socket: KLDNSUDPUpstreamSocket ->
            socket.write(data)
        }
    }

    /**
     * The delegate is told at once on the calling thread, while the success bookkeeping is queued.
     * Data is dropped when data or the remote port is null.
     */
    override fun udpSocketDidReceiveData(
        socket: KLUDPSocket,
        data: ByteArray?,
        datagram: ReceivedDatagram
    ) {
        val port = socket.remotePort
        if (data != null && port != null) {
            markUpstreamSuccess(socket.remoteHost, port, socket)
            delegate.didReceiveData(data, socket.remoteHost, port, this)
        }
    }

    /**
     * Each timeout also zeroes consecutiveSuccesses. For example, timeouts raise the count 1, 2, 3
     * and the third retires the sender, but a matching reply in between resets the count to 0.
     */
    override fun upstreamTimedOut(fromHost: String, port: Int) {
        senderFindQueue.dispatch {
            val commandId = "$fromHost:$port"
            val sender = senders[commandId] ?: return@dispatch
            sender.consecutiveTimeouts += 1
            sender.consecutiveSuccesses = 0
            if (sender.consecutiveTimeouts >= TIMEOUTS_BEFORE_REBUILD) {
                // Level and section are checked before logging, so the message lambda is never
                // evaluated when it would be discarded.
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "Upstream UDP socket($commandId) unhealthy after ${sender.consecutiveTimeouts} timeouts; rebuilding on next send"
                    }, KLLogLevel.Warning)
                }
                retireSender(commandId, sender)
            }
        }
    }

    override fun udpSocketDidClose(
        socket: KLUDPSocket,
        error: Error?
    ) {
        senderFindQueue.dispatch {
            val key = "${socket.remoteHost}:${socket.remotePort}"
            logClose(socket, key, error)
            // Removes the socket from the retired list whether or not it was still lingering
            // there.
            retiredSockets.removeAll { it.socket.wraps(socket) }
            hasRetiredSockets = retiredSockets.isNotEmpty()
            val sender = senders[key]
            // Removes the entry only when it has no sender or its sender wraps this socket, so a
            // close from an old socket does not evict a replacement under the same key.
            if (sender == null || sender.socket.wraps(socket)) {
                senders.remove(key)
            }
        }
    }

    override fun expiredCheckWithTime(nowTime: Float) {
        // Returns without queuing when there is nothing to expire.
        if (senders.isEmpty() && !hasRetiredSockets) {
            return
        }
        senderFindQueue.dispatch {
            // Collects the expired sockets first and removes them afterwards, so the list is not
            // changed while it is being filtered.
            val expiredRetiredSockets = retiredSockets.filter {
                it.closeAt <= nowTime
            }
            expiredRetiredSockets.forEach { retiredSocket: RetiredSocket ->
                retiredSockets.remove(retiredSocket)
                closeSocket(retiredSocket.socket)
            }
            hasRetiredSockets = retiredSockets.isNotEmpty()
            senders.keys.toList().forEach { key ->
                val sender = senders[key] ?: return@forEach
                // Close senders idle for longer than 180 seconds.
                if (sender.lastTime + 180 < nowTime) {
                    closeAndRemoveSender(key, sender)
                }
            }
        }
    }

    /**
     * completion runs on the queue. An open socket is reused and its lastTime refreshed. A closed
     * socket's entry is dropped and replaced by a new socket.
     */
    private fun findOrCreateSocketForHost(host: String, port: Int, completion: (KLDNSUDPUpstreamSocket) -> Unit) {
        senderFindQueue.dispatch {
            val commandId = "$host:$port"
            val sender = senders[commandId]
            if (sender == null) {
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Upstream UDP socket($host) not found" }, KLLogLevel.Verbose)
                }
            } else {
                val existingSocket = sender.socket
                if (!existingSocket.isClosed) {
                    if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "Upstream UDP socket($host) available" }, KLLogLevel.Verbose)
                    }
                    sender.lastTime = KLTimerManager.time
                    completion(existingSocket)
                    return@dispatch
                }
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Upstream UDP socket($host) closed" }, KLLogLevel.Verbose)
                }
                senders.remove(commandId)
            }
            if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Create new upstream UDP socket($host)" }, KLLogLevel.Verbose)
            }
            val udpSocket = socketFactory()
            // The delegate is set before connectTo, so the socket reports to this server from its
            // first operation.
            udpSocket.delegate = this
            udpSocket.connectTo(host, port)
            senders[commandId] = UpstreamSender(udpSocket, KLTimerManager.time)
            completion(udpSocket)
        }
    }

    /**
     * Ignores replies from sockets that are no longer the current sender for the key, such as
     * retired ones, so late answers cannot reset a newer socket's counters.
     */
    private fun markUpstreamSuccess(host: String, port: Int, socket: KLUDPSocket) {
        senderFindQueue.dispatch {
            val commandId = "$host:$port"
            val sender = senders[commandId] ?: return@dispatch
            if (!sender.socket.wraps(socket)) {
                return@dispatch
            }
            if (sender.consecutiveTimeouts > 0) {
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "Upstream UDP socket($commandId) recovered after ${sender.consecutiveTimeouts} timeouts"
                    }, KLLogLevel.Verbose)
                }
            }
            sender.consecutiveTimeouts = 0
            sender.consecutiveSuccesses += 1
            sender.lastTime = KLTimerManager.time
        }
    }

    /**
     * Runs only on the queue. A socket that is already closed is just detached, while an open one
     * lingers until its closeAt time.
     */
    private fun retireSender(key: String, sender: UpstreamSender) {
        senders.remove(key)
        val socket = sender.socket
        if (socket.isClosed) {
            socket.delegate = null
        } else {
            retiredSockets.add(RetiredSocket(socket, KLTimerManager.time + RETIRED_SOCKET_LINGER_SECONDS))
            // Caps the list at 16 by closing the oldest entries. For example, adding a 17th socket
            // closes the one at index 0.
            while (retiredSockets.size > MAXIMUM_RETIRED_SOCKETS) {
                closeSocket(retiredSockets.removeAt(0).socket)
            }
            hasRetiredSockets = true
        }
    }

    private fun closeAndRemoveSender(key: String, sender: UpstreamSender) {
        closeSocket(sender.socket)
        senders.remove(key)
    }

    private fun closeSocket(socket: KLDNSUDPUpstreamSocket) {
        // The delegate is cleared before close, and a socket that is already closed is only
        // detached.
        socket.delegate = null
        if (!socket.isClosed) {
            socket.close()
        }
    }

    private fun logClose(socket: KLUDPSocket, key: String, error: Error?) {
        // The message is a lambda, so the string is built only when a log line is actually
        // written.
        val message = {
            "Upstream UDP socket closed upstream=${KLLogManager.boundedString(socket.remoteHost, 253)}:${socket.remotePort} error=${KLLogManager.errorSummary(error, 160)}"
        }
        // Protect and offline refusals always go to Developer level. Other closes warn only when
        // shouldLogWarningForKey allows it for this key within the 60-second interval, and
        // otherwise fall through to Developer level.
        if (!KLProtectRefusedException.isProtectRefusal(error) && !KLOfflineRefusedException.isOfflineRefusal(error)) {
            if (KLLogManager.shouldLogWarningForKey("dns-udp-upstream-close-$key", CLOSE_WARNING_INTERVAL_SECONDS)) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ message() }, KLLogLevel.Warning)
                }
                return
            }
        }
        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ message() }, KLLogLevel.Developer)
        }
    }

    companion object {
        private const val MAXIMUM_RETIRED_SOCKETS = 16
        private const val TIMEOUTS_BEFORE_REBUILD = 3
        private const val RETIRED_SOCKET_LINGER_SECONDS = 3.0f
        private const val CLOSE_WARNING_INTERVAL_SECONDS = 60.0
        /**
         * Volatile because the public constructor's factory reads it each time a socket is
         * created.
         */
        @Volatile
        internal var socketFactoryForTesting: (() -> KLDNSUDPUpstreamSocket?)? = null
    }

    /**
     * Reads the list size through the serial queue's sync rather than directly.
     */
    internal fun retiredSocketCountForTesting(): Int =
        senderFindQueue.sync { retiredSockets.size }
}
