/*
 * Relays UDP datagrams over a QUIC connection using TUIC commands. Each outgoing datagram is
 * wrapped in a packet command carrying an association id for its flow, and inbound stream bytes
 * are parsed into packets, reassembled if fragmented and handed to the delegate as replies to the
 * flow that owns that id. Construction creates the socket and starts connecting. When the
 * handshake completes an authenticate command is sent, and only once its stream write is reported
 * does the adapter count as authenticated, register for timer ticks and signal connected; until
 * then writes are reported unsent. Flow removals from the store trigger dissociate commands, and
 * timer ticks expire idle flows and stale fragment sets.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLUDPRelayBackoff
import com.CalreZa.KLNEKit.AdapterSocket.TUIC.KLTUICProtocol
import com.CalreZa.KLNEKit.Manager.KLLogWarning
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
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * assocId seeds the association id counter only when it lies in 1..65534; quicSocketFactory is
 * called once, in init.
 */
class KLTUICUDPAdapter(
    private val host: String,
    private val port: Int,
    private val uuid: String,
    private val password: String,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String>,
    private val assocId: Int = 0,
    private val quicSocketFactory: () -> KLQUICSocket = { KLQUICSocketProvider.create() }
) : KLBaseUDPAdapter(), KLQUICSocketDelegate, KLTimerDelegate {
    // Collects the fragments of one inbound packet. parts maps fragment index to payload, bytes is
    // their summed size, host and port come from fragment 0, atNanos drives the 5-second expiry,
    // and order lets the earliest set be evicted when 64 are pending.
    class FragmentSet(val total: Int, val atNanos: Long, val order: Long = 0L) {
        var host: String = ""
        var port: Int = 0
        var bytes: Int = 0
        val parts = HashMap<Int, ByteArray>()
    }

    private val flowStore: KLUDPFlowStore
    // Reverse index used for inbound delivery and by nextAssocId to skip ids in use; assignAssocId
    // adds entries and onFlowRemoved removes them.
    private val sessionByAssocId = ConcurrentHashMap<Int, KLUDPFlowSession>()
    // Guards flow lookup and creation, and also packetId and udpStreamId, in internalWrite.
    private val flowLock = Object()
    private val assocIdCursor: AtomicInteger
    private var quicSocket: KLQUICSocket? = null
    // Set when the socket reports no QUIC runtime; every later write is then reported unsent.
    private var unavailable = false
    private var authenticated = false
    // Stream carrying the authenticate command; quicSocketDidWrite matches against it to detect
    // that authentication went out, and -1 means not opened yet.
    private var authStreamId = -1L
    private var packetId = 0
    // -1 means no stream is held; each datagram gets its own stream, which is closed after one
    // write.
    private var udpStreamId = -1L
    // Unparsed trailing bytes per stream, capped at 256 streams and 128 KiB per stream; guarded by
    // synchronizing on the map itself.
    private val streamBuffers = HashMap<Long, ByteArray>()
    private val fragmentSets = HashMap<Int, FragmentSet>()
    // Increases by one for each new FragmentSet, giving its order.
    private var fragmentSetOrder: Long = 0
    @Volatile
    private var closedFlag = false
    @Volatile
    private var disconnectCalled = false
    val closed: Boolean
        get() = closedFlag
    @Volatile
    var closedAtNanos: Long? = null
        private set
    init {
        flowStore = KLUDPFlowStore(
            "tuic.udp",
            KLUDPResourceBudget.sharedBudget()
        ).apply {
            idleTimeoutSec = KLTUICUDP_FLOW_IDLE_TIMEOUT
            maximumSessions = KLTUICUDP_MAXIMUM_FLOWS

            // Each removal the store reports goes through onFlowRemoved, which may send a
            // dissociate command.
            onRemoval = { session, reason ->
                onFlowRemoved(session, reason)
            }
        }
        // With assocId 0 the clock is used: nanoTime masked with 0xfffe is even in 0..65534,
        // adding 1 makes it odd in 1..65535, and coerceIn turns 65535 into 65534.
        assocIdCursor = AtomicInteger(
            (if (assocId in 1..65534) {
                assocId
            } else {
                1 + ((System.nanoTime() and 0xfffeL).toInt())
            }).coerceIn(1, 65534)
        )
        val socket = quicSocketFactory()
        quicSocket = socket
        socket.delegate = this
        // isReady is set even though nothing will connect, so callers see the adapter settle
        // immediately and every write is reported unsent.
        if (!socket.isAvailable) {
            unavailable = true
            isReady = true
        } else {
            // SNI falls back to host, and ALPN falls back to h3 when the list is empty.
            socket.connect(
                host = host,
                port = port,
                sni = peerName ?: host,
                certificateTrusted = skipVerify,
                alpn = if (alpn.isNotEmpty()) {
                    alpn
                } else {
                    listOf("h3")
                }
            )
        }
    }
    override val relayClosedAtNanos: Long?
        get() = closedAtNanos

    override fun internalWrite(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int
    ) {
        if (unavailable || closed) {
            if (unavailable) {
                KLLogWarning { "UDP for policy type TUIC is parsed but QUIC runtime is not available" }
            }
            reportUnsentTag(tag)
            return
        }
        val socket = quicSocket ?: return
        // Datagrams arriving before authentication finishes are not queued; their tags are
        // reported unsent.
        if (!authenticated) {
            reportUnsentTag(tag)
            return
        }
        val nowNanos = KLTimerManager.time.toLong()
        val flowKey = KLUDPFlowKey(
            sourceHost = fromHost,
            sourcePort = fromPort,
            destinationHost = toHost,
            destinationPort = toPort
        )
        // An existing flow for this 4-tuple is refreshed and reuses its association id, getting
        // one if protocolState isn't an Int; otherwise a flow is created, and if the store returns
        // null the datagram is reported unsent.
        val udpAssoc = synchronized(flowLock) {
            val existingSession = flowStore.existingSessionForKey(flowKey)
            if (existingSession != null) {
                flowStore.touchSession(
                    session = existingSession,
                    timestamp = nowNanos
                )

                existingSession.protocolState as? Int
                    ?: assignAssocId(existingSession)
            } else {
                val createdSession = flowStore.sessionForKey(
                    key = flowKey,
                    localPort = 0,
                    timestamp = nowNanos
                )

                if (createdSession == null) {
                    reportUnsentTag(tag)
                    return
                }

                assignAssocId(createdSession)
            }
        }
        // Reads the current packetId, opens a stream if none is held, builds the packet command
        // and writes it, closing the stream.
        synchronized(flowLock) {
            val id = packetId
            if (udpStreamId < 0) {
                udpStreamId = socket.openUnidirectionalStream()
                if (udpStreamId < 0) {
                    reportUnsentTag(tag)
                    return
                }
            }
            val command = commandOrNull {
                KLTUICProtocol.packetCommand(
                    assocId = udpAssoc,
                    packetId = id,
                    host = toHost,
                    port = toPort,
                    payload = data
                )
            } ?: run {
                reportUnsentTag(tag)
                return
            }
            // packetId advances only after a command was built, and the tag goes along with the
            // write so quicSocketDidWrite can report it as sent.
            packetId++
            socket.writeDataAndClose(command, udpStreamId, tag)
            // Reset because the stream was closed by the write; the next datagram opens a new one.
            udpStreamId = -1L
        }
    }

    override val relayClosed: Boolean
        get() = closed || isTerminated

    // Safe to call more than once, because later calls return at the disconnectCalled check.
    override fun disconnect() {
        if (disconnectCalled) {
            return
        }
        disconnectCalled = true
        // Marks the adapter closed first so internalWrite and quicSocketDidRead turn away further
        // work, then stops ticks and removes flows; any removal callbacks run before the socket is
        // disconnected.
        setClosed(true)
        KLTimerManager.unregister(this)
        flowStore.removeAllFlows()
        sessionByAssocId.clear()
        quicSocket?.disconnect()
        super.disconnect()
    }

    // Ticks arrive only after registration in quicSocketDidWrite once authentication succeeds.
    override fun onSecondPassed(currentSeconds: Float) {
        flowStore.removeIdleFlowsAsOf(currentSeconds.toLong())
        synchronized(fragmentSets) {
            dropExpiredFragmentSets(System.nanoTime())
        }
    }
    override fun quicSocketDidConnect(socket: KLQUICSocket) {
        authenticateIfPossible()
    }
    override fun quicSocketDidRead(
        socket: KLQUICSocket,
        streamId: Long,
        data: ByteArray
    ) {
        if (closed || data.isEmpty()) {
            return
        }
        val packets = synchronized(streamBuffers) {
            val pendingBytes = streamBuffers[streamId]
            // A new stream beyond 256 buffers evicts the first key HashMap iteration yields.
            if (pendingBytes == null && streamBuffers.size >= MAXIMUM_STREAM_BUFFERS) {
                streamBuffers.keys.firstOrNull()?.let { oldestStreamId ->
                    streamBuffers.remove(oldestStreamId)
                }
            }

            val bufferedBytes = pendingBytes?.plus(data) ?: data

            // Past 128 KiB the whole buffer for the stream, including this chunk, is discarded
            // without parsing.
            if (bufferedBytes.size > MAXIMUM_BUFFERED_BYTES) {
                streamBuffers.remove(streamId)
                return
            }

            // parseStream reports how many bytes formed complete packets; for 100 buffered bytes
            // with 60 consumed, bytes 60..99 (40 bytes) are kept for the next read.
            val parsed = KLTUICProtocol.parseStream(bufferedBytes)

            if (parsed.consumed >= bufferedBytes.size) {
                streamBuffers.remove(streamId)
            } else {
                streamBuffers[streamId] = bufferedBytes.sliceArray(
                    parsed.consumed until bufferedBytes.size
                )
            }

            parsed.packets
        }
        // Delivery happens outside the buffer lock.
        packets.forEach { packet ->
            deliverPacket(packet)
        }
    }
    override fun quicSocketDidWrite(
        socket: KLQUICSocket,
        streamId: Long,
        tag: Int?
    ) {
        // The first completed write on the auth stream marks authentication, starts timer ticks
        // and signals connected.
        if (!authenticated && streamId == authStreamId) {
            authenticated = true
            KLTimerManager.register(this)
            connected()
            return
        }
        // Tags of zero or less, and any tag before authentication, are not reported.
        if (authenticated && tag != null && tag > 0) {
            delegate.didSendUDPTag(tag)
        }
    }
    override fun quicSocketDidCloseStream(
        socket: KLQUICSocket,
        streamId: Long,
        error: Exception?
    ) {
        synchronized(streamBuffers) {
            streamBuffers.remove(streamId)
        }
    }
    // Marks the adapter closed and clears flows, stream buffers and fragment sets; unlike
    // disconnect it neither unregisters the timer nor sets disconnectCalled.
    override fun quicSocketDidClose(socket: KLQUICSocket, error: Exception?) {
        setClosed(true)
        connected()
        flowStore.removeAllFlows()
        sessionByAssocId.clear()
        synchronized(streamBuffers) {
            streamBuffers.clear()
        }
        synchronized(fragmentSets) {
            fragmentSets.clear()
        }
    }
    private fun onFlowRemoved(
        session: KLUDPFlowSession,
        reason: KLUDPFlowRemovalReason
    ) {
        // A session with no Int protocolState never got an association id, so there is nothing to
        // dissociate.
        val assocId = session.protocolState as? Int ?: return

        // Removes the entry only if the id still maps to this session, so an id already reused by
        // a newer session is left alone and not dissociated.
        if (!sessionByAssocId.remove(assocId, session)) {
            return
        }

        dissociateFlow(
            session = session,
            assocId = assocId
        )
    }
    private fun assignAssocId(session: KLUDPFlowSession): Int {
        val assocId = nextAssocId()

        session.protocolState = assocId
        sessionByAssocId[assocId] = session

        return assocId
    }
    private fun dissociateFlow(
        session: KLUDPFlowSession,
        assocId: Int
    ) {
        // Dissociate commands are sent only after authentication; if the stream can't be opened,
        // the dissociate is skipped.
        if (!authenticated) {
            return
        }

        val socket = quicSocket ?: return

        val streamId = socket.openUnidirectionalStream()

        if (streamId >= 0L) {
            socket.writeDataAndClose(
                data = KLTUICProtocol.dissociateCommand(assocId),
                streamId = streamId,
                tag = null
            )
        }
    }
    // Takes the cursor's low 16 bits, skipping 0 and ids still mapped; for example cursor 65535
    // yields 65535, then 65536 masks to 0 and is skipped, and 65537 yields 1.
    private fun nextAssocId(): Int {
        while (true) {
            val candidate = assocIdCursor.getAndIncrement() and 0xffff

            if (candidate == 0) {
                continue
            }

            if (!sessionByAssocId.containsKey(candidate)) {
                return candidate
            }
        }
    }
    // Records the close time once, then updates the flag.
    private fun setClosed(value: Boolean) {
        if (value && closedAtNanos == null) {
            closedAtNanos = KLUDPRelayBackoff.now()
        }

        closedFlag = value
    }
    // Runs only once the handshake is complete and before authentication; a missing token, a
    // failed stream open or a command that can't be built disconnects the adapter.
    private fun authenticateIfPossible() {
        val socket = quicSocket ?: return
        if (authenticated || !socket.isHandshakeCompleted) {
            return
        }
        val token = authenticationToken(socket) ?: run {
            disconnect()
            return
        }
        authStreamId = socket.openUnidirectionalStream()
        if (authStreamId < 0) {
            disconnect()
            return
        }
        val command = commandOrNull {
            KLTUICProtocol.authenticateCommand(uuid, token)
        } ?: run {
            disconnect()
            return
        }
        socket.writeDataAndClose(command, authStreamId, null)
    }

    // The token is 32 bytes of exported keying material, with the UUID bytes as label and the
    // password bytes as context; a null or wrongly sized result, or an IllegalArgumentException,
    // yields null.
    private fun authenticationToken(socket: KLQUICSocket): ByteArray? {
        return try {
            val uuidBytes = KLTUICProtocol.uuidBytes(uuid)
            val token = socket.exportKeyingMaterial(
                label = uuidBytes,
                context = password.toByteArray(),
                length = 32
            )
            if (token != null && token.size == 32) {
                token
            } else {
                KLLogWarning {
                    "TUIC UDP keying material export failed (len=${token?.size ?: 0}), not authenticating with a made-up token"
                }
                null
            }
        } catch (error: IllegalArgumentException) {
            KLLogWarning { "Invalid TUIC UUID: $uuid" }
            null
        }
    }
    // Turns an IllegalArgumentException from a command builder into a logged warning and null.
    private fun commandOrNull(action: () -> ByteArray): ByteArray? {
        return try {
            action()
        } catch (error: IllegalArgumentException) {
            KLLogWarning { "Failed to build TUIC command: ${error.message}" }
            null
        }
    }

    private fun deliverPacket(packet: KLTUICProtocol.Packet) {
        // A fragmented packet is delivered only once reassembled; incomplete sets return here.
        val packetData = if (packet.fragTotal > 1) {
            reassembled(packet) ?: return
        } else {
            packet
        }

        // Packets without a host are dropped, including reassembled ones whose fragment 0 carried
        // no host.
        if (packetData.host.isEmpty()) {
            return
        }

        // Packets for an association id with no live flow are dropped.
        val flowSession = sessionByAssocId[packet.assocId] ?: return

        flowStore.touchSession(
            session = flowSession,
            timestamp = KLTimerManager.time.toLong()
        )

        val flowKey = flowSession.key

        // The remote host and port become the sender, and the flow's source address becomes the
        // destination.
        delegate.didReceive(
            packetData.payload,
            packetData.host,
            packetData.port,
            flowKey.sourceHost,
            flowKey.sourcePort,
            this
        )
    }
    private fun reassembled(packet: KLTUICProtocol.Packet): KLTUICProtocol.Packet? {
        synchronized(fragmentSets) {
            val now = System.nanoTime()
            // Expired sets are purged on every fragment as well as on each tick.
            dropExpiredFragmentSets(now)
            // Fragments are grouped by association id (high 16 bits) and packet id (low 16 bits)
            val key = (packet.assocId shl 16) or packet.packetId
            var state = fragmentSets[key]
            // A differing fragment total or a repeated fragment id discards the set and starts a
            // new one from this fragment.
            if (state != null && state.total != packet.fragTotal) {
                fragmentSets.remove(key)
                state = null
            }
            if (state != null && state.parts.containsKey(packet.fragId)) {
                fragmentSets.remove(key)
                state = null
            }
            if (state == null) {
                // At 64 pending sets, the one with the smallest order is evicted before adding
                // another.
                if (fragmentSets.size >= 64) {
                    val oldestKey = fragmentSets.minByOrNull { item -> item.value.order }?.key
                    if (oldestKey != null) {
                        fragmentSets.remove(oldestKey)
                    }
                }
                fragmentSetOrder++
                state =
                    FragmentSet(
                        total = packet.fragTotal,
                        atNanos = now,
                        order = fragmentSetOrder
                    )
                fragmentSets[key] = state
            }
            // Keeps a running payload total, replacing any earlier part of the same index: with
            // 1200 bytes held and a 500-byte fragment, nextSize is 1700.
            val nextSize = state.bytes - (state.parts[packet.fragId]?.size ?: 0) + packet.payload.size
            // Sets over 65535 bytes are abandoned.
            if (nextSize > 65535) {
                fragmentSets.remove(key)
                return null
            }
            state.bytes = nextSize
            state.parts[packet.fragId] = packet.payload
            if (packet.fragId == 0 && packet.host.isNotEmpty()) {
                state.host = packet.host
                state.port = packet.port
            }
            // Waits until the count of distinct parts reaches total.
            if (state.parts.size < state.total) {
                return null
            }
            val output = ByteArrayOutputStream()
            // Every index from 0 to total-1 must be present; if one is missing, null is returned
            // and the set stays until it expires or is replaced.
            repeat(state.total) { index ->
                val part = state.parts[index] ?: return null
                output.write(part)
            }
            fragmentSets.remove(key)
            // The result is rebuilt as a single unfragmented packet with fragment 0's address.
            return KLTUICProtocol.Packet(
                assocId = packet.assocId,
                packetId = packet.packetId,
                fragTotal = 1,
                fragId = 0,
                host = state.host,
                port = state.port,
                payload = output.toByteArray()
            )
        }
    }
    private fun dropExpiredFragmentSets(now: Long) {
        // Sets older than five seconds since their first fragment are removed.
        fragmentSets.values.removeIf { now - it.atNanos > 5_000_000_000L }
    }
    private fun reportUnsentTag(tag: Int) {
        if (tag > 0) {
            delegate.didNotSendUDPTag(tag)
        }
    }

    companion object {
        private const val KLTUICUDP_FLOW_IDLE_TIMEOUT = 60L
        private const val KLTUICUDP_MAXIMUM_FLOWS = 512
        private const val MAXIMUM_STREAM_BUFFERS = 256
        private const val MAXIMUM_BUFFERED_BYTES = 128 * 1024
        private const val FRAGMENT_LIFETIME_NANOS = 5_000_000_000L
        private const val MAXIMUM_PENDING_PACKETS = 64
        private const val MAXIMUM_PACKET_BYTES = 65_535
    }
}
