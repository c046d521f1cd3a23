/*
 * Relays local UDP flows through a Hysteria2 server over a single QUIC socket. The constructor
 * starts the connection, quicSocketDidConnect sends the HTTP/3 auth request, and quicSocketDidRead
 * parses the reply; only on success does it register the timer and call connected(). Each write
 * maps its (source, destination) flow key to a flowStore session that holds an integer session ID,
 * and that ID goes into every outgoing datagram. Incoming datagrams find their flow again through
 * sessionBySessionId, are reassembled if fragmented, and are handed to the delegate addressed to
 * the flow's source. Whenever flowStore drops a flow, handleFlowRemoval clears its ID mapping and
 * any partial fragments.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLUDPRelayBackoff
import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLHysteria2Protocol
import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLHysteria2UDPDefragmenter
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketProvider
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPResourceBudget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * UDP adapter for Hysteria2.
 *
 * Authenticates over HTTP/3 on a QUIC connection, then relays UDP as QUIC datagrams.
 * Each local flow is given its own session ID, which routes replies back to it.
 */
class KLHysteria2UDPAdapter(
    private val host: String,
    private val port: Int,
    private val auth: String,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String>,
    private val upMbps: Int = 0,
    private val downMbps: Int = 0,
    private val quicSocketFactory: () -> KLQUICSocket = { KLQUICSocketProvider.create() }
) : KLBaseUDPAdapter(), KLQUICSocketDelegate, KLTimerDelegate {

    companion object {
        private const val KLHYSTERIA2UDP_MAXIMUM_FLOWS = 256
        private const val KLHYSTERIA2UDP_FLOW_IDLE_TIMEOUT: Long = 60
    }
    private var authenticated = false
    @Volatile var closed = false
        // The timestamp is recorded only on the first change to true, so relayClosedAtNanos keeps
        // the time of the first close even if closed is set again later.
        private set(value) {
            if (value && closedAtNanos == null) closedAtNanos = KLUDPRelayBackoff.now()
            field = value
        }
    @Volatile var closedAtNanos: Long? = null
        private set
    // Packet IDs cycle through 1..65535 and never use 0; all updates happen under flowLock.
    private var packetIdCounter = 0
    private var authRequestStreamId: Long = -1
    private var authResponseBuffer = ByteArray(0)
    // Session IDs start at 1 and only grow; this class never hands an ID out twice.
    private val sessionIdCounter = AtomicInteger(1)
    private val flowStore = KLUDPFlowStore(
        "hysteria2.udp",
        KLUDPResourceBudget.sharedBudget()
    ).apply {
        // A flow left untouched for 60 seconds is removed by onSecondPassed, and the store holds
        // at most 256 flows at once.
        idleTimeoutSec = KLHYSTERIA2UDP_FLOW_IDLE_TIMEOUT
        maximumSessions = KLHYSTERIA2UDP_MAXIMUM_FLOWS
        // This keeps sessionBySessionId and the defragmenter in step with the flows the store
        // still holds.
        onRemoval = { session, reason -> handleFlowRemoval(session, reason) }
    }
    private val defragmenter = KLHysteria2UDPDefragmenter()
    // This is a concurrent map because quicSocketDidReceiveDatagram reads it without taking
    // flowLock.
    private val sessionBySessionId = ConcurrentHashMap<Int, KLUDPFlowSession>()
    private val flowLock = Object()

    private var quicSocket: KLQUICSocket? = null

    override val relayClosed: Boolean
        get() = closed || isTerminated
    override val relayClosedAtNanos: Long?
        get() = closedAtNanos

    init {
        val sock = quicSocketFactory()
        sock.delegate = this
        quicSocket = sock
        // When no socket is available, the adapter is marked ready and closed at once, so callers
        // see a closed relay instead of waiting, and every write is then reported as unsent.
        if (!sock.isAvailable) {
            isReady = true
            closed = true
        } else {
            // The TLS name falls back to host, and the ALPN list falls back to "h3" when none is
            // given.
            sock.connect(host, port, peerName ?: host, skipVerify, if (alpn.isNotEmpty()) alpn else listOf("h3"))
        }
    }

    // The timer is unregistered first so that no idle sweep runs against flows that are being torn
    // down.
    override fun disconnect() {
        KLTimerManager.unregister(this)
        flowStore.removeAllFlows()
        sessionBySessionId.clear()
        closed = true
        quicSocket?.disconnect()
        super.disconnect()
        isReady = true
    }

    override fun internalWrite(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int, tag: Int) {
        val sock = quicSocket ?: return
        // A tagged datagram that cannot be sent is reported back immediately rather than queued.
        if (closed || !sock.canSendDatagram()) {
            reportUnsentTag(tag)
            return
        }

        // The time is in whole seconds, the same scale that onSecondPassed passes to the idle
        // sweep.
        val nowSec = KLTimerManager.time.toLong()
        val key = KLUDPFlowKey(fromHost, fromPort, toHost, toPort)
        val sessionId = synchronized(flowLock) {
            val session = flowStore.existingSessionForKey(key)
            if (session != null) {
                flowStore.touchSession(session, nowSec)
                // An existing session whose state is not yet an Int is given an ID here, lazily.
                session.protocolState as? Int ?: assignSessionId(session)
            } else {
                val newSession = flowStore.sessionForKey(key, 0, nowSec)
                // A null result means the store would not add another flow, so the datagram is
                // reported unsent.
                if (newSession == null) {
                    reportUnsentTag(tag)
                    return
                }
                assignSessionId(newSession)
            }
        }
        val packetId = synchronized(flowLock) {
            // Example: 65535 + 1 = 65536, which the mask turns into 0, and the next line then
            // bumps it to 1.
            packetIdCounter = (packetIdCounter + 1) and 0xFFFF
            if (packetIdCounter == 0) packetIdCounter = 1
            packetIdCounter
        }

        // No messages come back when the payload cannot be carried at this datagram size; it is dropped.
        val messages = KLHysteria2Protocol.udpMessages(
            sessionId, packetId, toHost, toPort, data, sock.maxDatagramPayloadLength()) ?: run {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller(
                    { "Hysteria2 UDP: a ${data.size}-byte datagram cannot be carried; dropped" },
                    level)
            }
            reportUnsentTag(tag)
            return
        }
        // Only the last fragment carries the tag, so the delegate gets one send report per
        // datagram, after its final piece.
        for ((index, message) in messages.withIndex()) {
            sock.sendDatagram(
                message,
                if (index == messages.lastIndex) tag else null)
        }
    }

    override fun onSecondPassed(time: Float) {
        flowStore.removeIdleFlowsAsOf(time.toLong())
    }

    override fun quicSocketDidConnect(socket: KLQUICSocket) {
        sendHttp3Auth(socket)
    }

    override fun quicSocketDidClose(socket: KLQUICSocket, error: Exception?) {
        closed = true
        isReady = true
    }

    override fun quicSocketDidReceiveDatagram(socket: KLQUICSocket, data: ByteArray) {
        val parsed = KLHysteria2Protocol.parseUdpDatagram(data) ?: return
        // Headers with an impossible fragment index are dropped, such as fragId 2 with fragCount 2
        // or any fragCount of 0.
        if (parsed.fragCount == 0 || parsed.fragId >= parsed.fragCount) return
        if (parsed.payload.isEmpty()) return

        val session = sessionBySessionId[parsed.sessionId] ?: run {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller(
                    { "Hysteria2 UDP: datagram for unknown session ${parsed.sessionId}, dropped" },
                    level)
            }
            return
        }
        // A fragmented payload comes back only once every fragment has arrived; until then feed
        // returns null and nothing is delivered.
        val payload = if (parsed.fragCount > 1) {
            defragmenter.feed(
                parsed.payload, parsed.sessionId, parsed.packetId,
                parsed.fragId, parsed.fragCount, System.currentTimeMillis()
            ) ?: return
        } else {
            parsed.payload
        }
        // Reply traffic refreshes the flow, so active two-way flows are not swept as idle.
        flowStore.touchSession(session, KLTimerManager.time.toLong())

        // The reply's origin is the host and port taken from the datagram, and its target is the
        // local source of the matching flow.
        delegate.didReceive(payload, parsed.host, parsed.port,
            session.key.sourceHost, session.key.sourcePort, this)
    }

    override fun quicSocketDidSendDatagram(socket: KLQUICSocket, tag: Int?) {
        if (tag != null && tag > 0) {
            delegate.didSendUDPTag(tag)
        }
    }

    override fun quicSocketDidWrite(socket: KLQUICSocket, streamId: Long, tag: Int?) {
    }

    override fun quicSocketDidRead(socket: KLQUICSocket, streamId: Long, data: ByteArray) {
        // Data on any other stream, or any data that arrives after authentication, is ignored.
        if (streamId == authRequestStreamId && !authenticated) {
            authResponseBuffer += data
            when (val result = KLHysteria2Protocol.parseAuthResponse(authResponseBuffer)) {
                is KLHysteria2Protocol.AuthParseResult.Success -> {
                    authenticated = true
                    // Any bytes left over past the parsed response are kept rather than discarded.
                    authResponseBuffer = authResponseBuffer.copyOfRange(result.consumed, authResponseBuffer.size)
                    // Idle sweeps start only after authentication succeeds.
                    KLTimerManager.register(this)
                    connected()
                }
                KLHysteria2Protocol.AuthParseResult.Failure -> disconnect()
                // On an incomplete response the data stays buffered, and parsing is retried on the
                // next read.
                KLHysteria2Protocol.AuthParseResult.Incomplete -> {}
            }
        }
    }

    // Only positive tags expect a report; a tag of 0 or below is silent.
    private fun reportUnsentTag(tag: Int) {
        if (tag > 0) delegate.didNotSendUDPTag(tag)
    }

    private fun assignSessionId(session: KLUDPFlowSession): Int {
        val sessionId = sessionIdCounter.getAndIncrement()
        session.protocolState = sessionId
        sessionBySessionId[sessionId] = session
        return sessionId
    }

    private fun sendHttp3Auth(socket: KLQUICSocket) {
        // The control stream carries an empty SETTINGS frame, and the bidirectional stream carries
        // the auth headers, including downMbps. A negative ID from either open means failure, and
        // the adapter disconnects.
        val controlStreamId = socket.openUnidirectionalStream()
        authRequestStreamId = socket.openBidirectionalStream()
        if (controlStreamId < 0 || authRequestStreamId < 0) {
            disconnect()
            return
        }
        socket.writeData(KLHysteria2Protocol.emptySettingsFrame(), controlStreamId, null)
        socket.writeData(KLHysteria2Protocol.authHeadersFrame(auth, downMbps), authRequestStreamId, null)
    }

    private fun handleFlowRemoval(session: KLUDPFlowSession, reason: KLUDPFlowRemovalReason) {
        // A session that never received an ID has no mapping or fragments to clean up.
        val sessionId = session.protocolState as? Int ?: return
        sessionBySessionId.remove(sessionId)
        defragmenter.removeSession(sessionId)
    }
}
