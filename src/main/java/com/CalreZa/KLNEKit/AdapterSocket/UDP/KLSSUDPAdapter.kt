/*
 * Relays UDP datagrams through a Shadowsocks server, keeping one flow session per
 * source/destination pair. Each flow gets its own upstream socket to host:port on its first
 * packet. Outgoing payloads are prefixed with a SOCKS5 address header for the destination and
 * encrypted. Replies are decrypted, their header is parsed, and the payload goes to the delegate
 * addressed to the flow's source. All session and socket-map changes run on ssQueue, which
 * dispatchPacket feeds only while the adapter is open and fewer than 256 packets are pending. Idle
 * flows are swept by a timer that stays registered only while flows exist.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.Shadowsocks.KLSSEncrypt
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import datagram.ReceivedDatagram
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

internal class KLSSUDPAdapter(
    val host: String,
    val port: Int,
    private val method: String,
    private val password: String?,
) : KLBaseUDPAdapter(), KLTimerDelegate {
    /**
     * May be null; then every write reports its tag as not sent and every received packet is
     * dropped.
     */
    private val encrypt = KLSSEncrypt.get(method, password)
    private val ssQueue = KLSerialQueue("KLSSUDPAdapter")
    private val closed = AtomicBoolean(false)
    /**
     * Guards the closed check together with the enqueue, so disconnect cannot flip closed between
     * them and leave a packet queued after close.
     */
    private val admissionLock = Any()
    // Bounds how many packets may be queued on ssQueue at once.
    private val pendingPackets = Semaphore(256)
    private val flowStore = KLUDPFlowStore("ss.udp").also {
        it.maximumSessions = 256
        it.idleTimeoutSec = 60L
        // When the store reports a removal, the session's socket is unlinked from sessionBySocket
        // and disposed, so dropping a flow also frees its upstream socket.
        it.onRemoval = { session, _ ->
            (session.protocolState as? KLUDPSocket)?.let { socket ->
                sessionBySocket.remove(socket)
                socket.dispose()
            }
        }
    }
    /**
     * Reverse lookup so socket callbacks can find their flow; changed only inside ssQueue blocks.
     */
    private val sessionBySocket = mutableMapOf<KLUDPSocket, KLUDPFlowSession>()
    @Volatile
    private var nextSweep = Float.POSITIVE_INFINITY
    private var timerRegistered = false

    init {
        connected()
    }

    internal fun activeSocketsForTesting(): List<KLUDPSocket> {
        return ssQueue.sync { sessionBySocket.keys.toList() }
    }

    override fun disconnect() {
        synchronized(admissionLock) {
            // Later calls return here, so teardown runs once.
            if (!closed.compareAndSet(false, true)) return
        }
        super.disconnect()
        // Being serial, the queue runs this after any already-queued packets; those see closed and
        // report their tags unsent. updateSweep then unregisters the timer because closed is set.
        ssQueue.sync {
            flowStore.removeAllFlows()
            updateSweep()
        }
        ssQueue.shutdown()
    }

    override fun internalWrite(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int, tag: Int) {
        dispatchPacket(tag) {
            val key = KLUDPFlowKey(fromHost, fromPort, toHost, toPort)
            val session = flowStore.sessionForKey(key, 0, KLTimerManager.time.toLong())
            // No session for this key means the packet is dropped and its tag reported unsent.
            if (session == null) {
                if (tag > 0) delegate.didNotSendUDPTag(tag)
                return@dispatchPacket
            }
            var socket = session.protocolState as? KLUDPSocket

            if (socket == null) {
                // One upstream socket per flow, created lazily on the first packet.
                socket = KLPolicyUDPSocket.socketThroughPolicy(underlyingProxyFactory)
                socket.fromHost = key.sourceHost
                socket.fromPort = key.sourcePort
                socket.delegate = this
                session.protocolState = socket
                sessionBySocket[socket] = session
                socket.connectTo(host, port)
                updateSweep()
            }
            // An unconnected socket drops the whole flow, so the next packet with this key starts
            // a fresh socket.
            if (!socket.isConnected) {
                flowStore.removeSession(session, KLUDPFlowRemovalReason.Explicit)
                updateSweep()
                if (tag > 0) delegate.didNotSendUDPTag(tag)
                return@dispatchPacket
            }

            // Header and payload are encrypted as one unit; a null result reports the tag unsent.
            val encryptedData = encrypt?.encryptAll(
                KLNetworkUtils.socks5PacketHeader(toHost, toPort) + data
            )
            if (encryptedData != null) {
                socket.write(encryptedData, tag)
            } else if (tag > 0) {
                delegate.didNotSendUDPTag(tag)
            }
        }
    }

    override fun udpSocketDidClose(socket: KLUDPSocket, e: Error?) {
        ssQueue.dispatch {
            // A socket already removed by onRemoval is no longer mapped, so only live flows are
            // removed here.
            sessionBySocket[socket]?.let { session ->
                flowStore.removeSession(session, KLUDPFlowRemovalReason.Explicit)
            }
            updateSweep()
        }
    }

    override fun udpSocketDidReceiveData(socket: KLUDPSocket, data: ByteArray?, address: ReceivedDatagram) {
        val packet = data ?: return
        // No tag is passed, so replies rejected at capacity are dropped silently.
        dispatchPacket {
            val session = sessionBySocket[socket] ?: return@dispatchPacket
            encrypt?.decryptAll(packet)?.let { decryptedData ->
                val parsedAddress = KLSSRUDPAdapter.parseSocks5AddressPacket(decryptedData) ?: return@dispatchPacket
                flowStore.touchSession(session, KLTimerManager.time.toLong())
                // Only bytes after the header are delivered; e.g. with nextOffset 7 in a 20-byte
                // packet, bytes 7 to 19 are passed on.
                delegate.didReceive(decryptedData.copyOfRange(parsedAddress.nextOffset, decryptedData.size),
                    parsedAddress.host, parsedAddress.port, session.key.sourceHost, session.key.sourcePort, this)
            }
        }
    }

    override fun udpSocketDidSendData(
        socket: KLUDPSocket,
        data: ByteArray?,
        tag: Int?
    ) {
        if (!closed.get() && tag != null) {
            delegate.didSendUDPTag(tag)
        }
    }

    override fun onSecondPassed(nowSec: Float) {
        // Setting nextSweep to infinity before dispatching stops later seconds from queuing more
        // sweeps until updateSweep sets the next due time.
        if (closed.get() || nowSec < nextSweep) return
        nextSweep = Float.POSITIVE_INFINITY
        ssQueue.dispatch {
            flowStore.removeIdleFlowsAsOf(nowSec.toLong())
            updateSweep()
        }
    }

    private fun dispatchPacket(tag: Int? = null, block: () -> Unit) {
        val accepted = synchronized(admissionLock) {
            // E.g. with 256 blocks still pending, tryAcquire fails and the packet is rejected at
            // once instead of queued.
            if (closed.get() || !pendingPackets.tryAcquire()) {
                false
            } else {
                ssQueue.dispatch {
                    try {
                        if (closed.get()) {
                            if (tag != null && tag > 0) delegate.didNotSendUDPTag(tag)
                            return@dispatch
                        }
                        block()
                    } catch (error: Exception) {
                        if (tag != null && tag > 0) delegate.didNotSendUDPTag(tag)
                        if (KLLogManager.shouldLogWarningForKey("ss-udp-packet", 10.0)) {
                            val level = KLLogLevel.Warning
                            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                                KLLogManager.logSection != KLLogSection.None.mask
                            ) {
                                KLLogManager.logFromCaller(
                                    { "SS UDP packet rejected: ${error::class.java.simpleName}" },
                                    level,
                                )
                            }
                        }
                    } finally {
                        // Released in finally, so skipped or failing blocks still free their slot.
                        pendingPackets.release()
                    }
                }
                true
            }
        }
        // Rejection is reported outside the lock.
        if (!accepted && tag != null && tag > 0) delegate.didNotSendUDPTag(tag)
    }

    private fun updateSweep() {
        val expiryMillis = flowStore.nextIdleExpirySeconds()
        // The store's next expiry is compared against the timer's nowSec in onSecondPassed.
        nextSweep = if (expiryMillis == null) {
            Float.POSITIVE_INFINITY
        } else {
            expiryMillis.toFloat()
        }
        // The timer only runs while there are live flows to expire.
        val shouldRegister = !closed.get() && flowStore.count > 0
        // Registration changes only on transitions: the first flow registers the timer, and the
        // last removal or close unregisters it.
        if (shouldRegister == timerRegistered) return
        timerRegistered = shouldRegister
        if (shouldRegister) {
            KLTimerManager.register(this)
        } else {
            KLTimerManager.unregister(this)
        }
    }
}
