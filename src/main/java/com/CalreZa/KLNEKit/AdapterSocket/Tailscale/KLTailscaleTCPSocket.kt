/*
 * Runs one outbound TCP connection over a Tailscale tunnel by driving a connection in a shared
 * lwIP runtime and routing the IP packets it produces to a resolved peer. connectTo resolves the
 * host, binds a peer, picks a local (possibly masquerade) address and asks lwIP to connect. lwIP
 * then calls back with open, receive, write-complete, output and close events, each checked
 * against the connection id and generation. Tunnel packets are filtered against the flow's
 * four-tuple before being fed back into lwIP. Read and write bytes are reserved against per-socket
 * and global memory limits and released on delivery, acknowledgement or the one-time cleanup.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

open class KLTailscaleTCPSocket(
    private val engine: KLTailscaleEngine,
    requestedMtu: Int = 1280,
    internal val routeOptions: KLTailscaleRouteOptions = KLTailscaleRouteOptions(),
    private val lwipRuntime: KLTailscaleLwIPRuntime = KLTailscaleLwIPRuntime.shared,
    private val systemResolver: (host: String) -> List<String> = { host ->
        InetAddress.getAllByName(host).map { it.hostAddress }
    },
) : KLSocket(), KLTailscaleLwIPConnection {
    private val memoryLimits = KLTailscaleMemoryLimits.current
    // Non-positive requests fall back to 1280 and the result is capped by the memory limits, e.g.
    // requestedMtu 0 with a 1500 cap gives 1280.
    private val mtu = minOf(if (requestedMtu > 0) requestedMtu else 1280, memoryLimits.maximumTunnelMTU)

    @Volatile private var localAddress = "100.64.0.1"
    @Volatile private var localPort = 0
    @Volatile private var remoteAddress: String? = null
    @Volatile private var remotePort = 0

    /** Peer this flow was last bound to. */
    @Volatile private var boundPeer: KLTailscalePeerLike? = null

    /** Masq address captured at bind time so failover across masq scopes is detectable. */
    @Volatile private var boundMasqAddr: String? = null

    // Holds -1 whenever no lwIP connection is current; every method that clears it uses getAndSet
    // or compareAndSet so only one path claims a given id.
    private val currentConnId = AtomicInteger(-1)
    // Keyed by lwIP connection id; each entry's generation lets callbacks for a reused id be told
    // apart from the current one.
    private val connStates = ConcurrentHashMap<Int, ConnState>()

    // remainingLength counts bytes of one write not yet acknowledged by lwIP; cost is the
    // accounted amount returned to the memory limits only once remainingLength reaches zero.
    data class WriteReservation(var remainingLength: Int, val cost: Long)

    // FIFO in write order, guarded by synchronized(this) together with the reserved and unacked
    // counters.
    private val writeReservations = ArrayDeque<WriteReservation>()
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    // Remembers a readData call made before lwipDidOpen creates the ConnState, so the new state
    // starts with readRequested already set.
    @Volatile private var pendingReadRequest = false

    @Volatile private var reservedReadBytes = 0L
    @Volatile private var reservedWriteBytes = 0L
    @Volatile private var unackedInLwipBytes = 0L
    @Volatile private var tcpSessionReserved = false

    // Makes finishCleanup run its body once; most callbacks and loops also check it to stop work
    // after cleanup.
    private val cleanupDone = AtomicBoolean(false)
    // Lets only one packet-triggered rebind coroutine run at a time.
    private val packetRebindInFlight = AtomicBoolean(false)
    // Lets only one reconnect-triggered rebind coroutine run at a time.
    private val reconnectRebindInFlight = AtomicBoolean(false)
    // Set by local disconnects; suppresses the delegate notification on a later close and changes
    // how a failed write ends the socket.
    @Volatile private var explicitDisconnect = false

    init {
        name = "Tailscale-TCP"
        status = KLSocketStatus.Invalid
    }

    internal fun configureFlowForTesting(
        localAddress: String,
        localPort: Int,
        remoteAddress: String,
        remotePort: Int,
    ) {
        // Addresses are canonicalized so the string comparisons in canReceivePacketFromTunnel
        // match the forms lwIP reports.
        this.localAddress = canonicalAddress(localAddress)
        this.localPort = localPort
        this.remoteAddress = canonicalAddress(remoteAddress)
        this.remotePort = remotePort
    }

    val dialedRemotePort: Int get() = remotePort

    val acceptRoutes: Boolean get() = routeOptions.acceptRoutes

    val sourceIPAddress: String get() = localAddress

    open fun connectTo(host: String, remotePort: Int) {
        // Each early failure runs the one-time cleanup with notification, so the delegate sees
        // didDisconnect instead of didConnect.
        if (!lwipRuntime.isAvailable) {
            finishCleanup(notifyDelegate = true)
            return
        }

        val resolved = resolveDestination(host)
        if (resolved == null) {
            finishCleanup(notifyDelegate = true)
            return
        }
        remoteAddress = canonicalAddress(resolved)
        this.remotePort = remotePort
        // Registered before the peer is known; bindPeer registers again with the peer's node key
        // once one is found.
        engine.registerTCPSocket(this)

        // Eagerly resolve and bind the peer for the destination.
        val boundNow = resolvePeerForRemoteAddress()
        if (boundNow != null) {
            bindPeer(boundNow)
        }
        // A destination with no peer yet is still dialed when the engine has a route for it;
        // packets will then find a peer at output time.
        if (boundNow == null && !destinationIsRoutable()) {
            finishCleanup(notifyDelegate = true)
            return
        }
        // The session slot is reserved only after routing checks pass and is given back by
        // finishCleanup through releaseTCPSession.
        if (!reserveTCPSession()) {
            finishCleanup(notifyDelegate = true)
            return
        }

        // The family is decided by the presence of a colon, which holds because remoteAddress was
        // canonicalized from a literal.
        val isIPv6 = remoteAddress!!.contains(':')
        val snapshot = engine.snapshot.get()
        // Fallback self addresses are used only when the engine has no snapshot yet.
        val rawIPv4 = snapshot?.selfIPv4 ?: "100.64.0.1"
        val rawIPv6 = snapshot?.selfIPv6 ?: "fd7a:115c:a1e0::1"
        val canonicalIPv4 = canonicalAddress(rawIPv4)
        val canonicalIPv6 = canonicalAddress(rawIPv6)

        val peerInfo = boundNow?.let { engine.peerInfoForPeer(it) }
        // A masquerade address is looked up only for a peer bound now; it is stored so later
        // rebinds can refuse a peer whose masquerade address differs.
        val masqAddr = peerInfo?.selfMasqAddressForFamily(isIPv6)?.let(::canonicalAddress)
        boundMasqAddr = masqAddr

        // Only the family being dialed takes the masquerade address; the other family keeps the
        // node's own address, e.g. dialing IPv4 with masq M gives ipv4Address M and ipv6Address
        // the self IPv6.
        val effectiveIPv4 = if (!isIPv6 && masqAddr != null) masqAddr else canonicalIPv4
        val effectiveIPv6 = if (isIPv6 && masqAddr != null) masqAddr else canonicalIPv6
        localAddress = if (isIPv6) effectiveIPv6 else effectiveIPv4

        status = KLSocketStatus.Connecting
        // Stays 0 until lwIP reports the real port through lwipDidOutput or lwipDidOpen; until
        // then the tunnel filter rejects every packet.
        localPort = 0

        val ipVersion = if (isIPv6) 6 else 4
        val netifConfig = KLTailscaleLwIPNetifConfig(
            ipv4Address = effectiveIPv4,
            ipv6Address = effectiveIPv6,
        )

        // A negative id means lwIP refused the connection.
        val connId = lwipRuntime.connect(this, netifConfig, remoteAddress!!, this.remotePort, ipVersion)
        if (connId < 0) {
            finishCleanup(notifyDelegate = true)
            return
        }
        // lwipDidOpen may already have claimed this id by compareAndSet from -1; setting the same
        // value again leaves it consistent.
        currentConnId.set(connId)
    }

    override fun readData() {
        // Set even when no connection exists yet, so the request survives until lwipDidOpen.
        pendingReadRequest = true
        val connId = currentConnId.get()
        val state = if (connId >= 0) connStates[connId] else null
        if (state != null) {
            // Delivery happens only if buffered data is waiting; otherwise the flag makes the next
            // lwipDidReceive deliver.
            synchronized(state) { state.readRequested = true }
            tryDeliverRead(state)
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        val connId = currentConnId.get()
        val state = if (connId >= 0) connStates[connId] else null
        // Writes with no current connection are dropped without a callback.
        if (state == null) return

        if (data.isEmpty()) {
            // Empty writes complete immediately and never touch the memory limits or the queue.
            delegate?.didWrite(data, this)
            return
        }
        val requested = data.size
        val totalCost = memoryLimits.accountedQueuedBytesForLength(requested)
        var queued = false
        var scheduleDrain = false
        // Reserving and enqueueing under the queue lock keeps reservation order equal to queue
        // order, which releaseAcknowledgedWriteBytes relies on when it consumes reservations FIFO.
        synchronized(state.writeQueue) {
            if (reserveWriteBytes(requested, totalCost)) {
                // The caller's array is copied so later changes to it cannot alter queued bytes.
                val owned = data.copyOf()
                state.writeQueue.addLast(QueuedWrite(owned))
                queued = true
                // writeDraining ensures at most one drainWrites coroutine runs per connection;
                // drainWrites clears it when the queue empties.
                if (!state.writeDraining) {
                    state.writeDraining = true
                    scheduleDrain = true
                }
            }
        }
        if (!queued) {
            // A write that exceeds the per-socket or global write budget ends the whole
            // connection, not just this write.
            abortForResourceLimit(connId, state.generation)
            return
        }
        if (scheduleDrain) {
            scope.launch { drainWrites(state) }
        }
    }

    override fun disconnect() {
        explicitDisconnect = true
        // The id is taken atomically so a concurrent close or abort cannot act on it twice.
        val connId = currentConnId.getAndSet(-1)
        val generation = if (connId >= 0) connStates[connId]?.generation else null
        val rc = if (connId >= 0) lwipRuntime.close(this, connId, generation) else -1
        // A successful graceful close leaves cleanup to lwipDidClose, which runs it without
        // notification because explicitDisconnect is set.
        if (connId >= 0 && rc == 0) {
            if (!cleanupDone.get()) status = KLSocketStatus.Disconnecting
        } else {
            // With no connection or a failed close, cleanup happens now and the delegate is not
            // told.
            finishCleanup(notifyDelegate = false)
        }
    }

    open fun forceDisconnect() {
        if (cleanupDone.get()) return
        explicitDisconnect = true
        val connId = currentConnId.getAndSet(-1)
        // The generation is read before finishCleanup clears connStates, since the abort needs it
        // afterwards.
        val generation = if (connId >= 0) connStates[connId]?.generation else null
        // Cleanup runs before the abort so any callbacks triggered by it see cleanupDone and
        // return.
        finishCleanup(notifyDelegate = true)
        if (connId >= 0) lwipRuntime.abort(this, connId, generation)
    }

    open fun receivePacketFromTunnel(packet: ByteArray) {
        if (!canReceivePacketFromTunnel(packet)) return
        val maxBufferedPacketSize = 65535
        // Packets larger than the maximum IP packet length are dropped without reservation.
        if (packet.size > maxBufferedPacketSize) return
        val accountedLength = memoryLimits.accountedQueuedBytesForLength(packet.size)
        // Inbound bytes are reserved before copying and released in the completion callback once
        // lwIP has taken the packet.
        if (!memoryLimits.reserveInboundPacketBytes(accountedLength)) return
        val owned = packet.copyOf()
        lwipRuntime.inputPacketAsync(this, owned) {
            memoryLimits.releaseInboundPacketBytes(accountedLength)
        }
    }

    fun canReceivePacketFromTunnel(packet: ByteArray): Boolean {
        // A packet is accepted only after the local port is known, and only if it is shorter
        // neither than an IPv4 header nor than the TCP ports it reads.
        if (packet.size < 20 || localPort <= 0 || remotePort <= 0) return false
        val remote = remoteAddress ?: return false
        // The high nibble of the first byte is the IP version.
        val version = (packet[0].toInt() and 0xff) shr 4
        return when (version) {
            4 -> {
                // IHL counts 32-bit words, e.g. 5 gives a 20-byte header, so the packet must be at
                // least 40 bytes to hold a minimal TCP header too.
                val ihl = (packet[0].toInt() and 0x0f) * 4
                if (ihl < 20 || packet.size < ihl + 20) return false
                // Protocol 6 is TCP; anything else is not for this flow.
                if ((packet[9].toInt() and 0xff) != 6) return false
                val src = formatIPv4(packet.copyOfRange(12, 16)) ?: return false
                val dst = formatIPv4(packet.copyOfRange(16, 20)) ?: return false
                val sPort = readPort(packet, ihl)
                val dPort = readPort(packet, ihl + 2)
                // The packet must be the reverse of this flow: its source is the remote endpoint
                // and its destination the local one.
                sPort == remotePort && dPort == localPort && src == remote && dst == localAddress
            }
            6 -> {
                val parsed = KLIPv6PacketParser.parse(packet) ?: return false
                // Fragments and non-TCP payloads are rejected, and the TCP header's first 20 bytes
                // must lie within the parsed packet end.
                if (parsed.isFragment || parsed.transportProtocol != 6) return false
                if (parsed.transportOffset + 20 > parsed.packetEnd) return false
                val sPort = readPort(packet, parsed.transportOffset)
                val dPort = readPort(packet, parsed.transportOffset + 2)
                sPort == remotePort && dPort == localPort &&
                    parsed.sourceAddress == remote && parsed.destinationAddress == localAddress
            }
            else -> false
        }
    }

    fun matchesLocalPort(localPort: Int, remotePort: Int): Boolean {
        // Only ports are compared; addresses are not checked here.
        return this.localPort == localPort && this.remotePort == remotePort
    }

    // ------------------------------------------------------------------
    // Callbacks from the lwIP runtime
    // ------------------------------------------------------------------

    override val remoteAddressForLwIP: String get() = remoteAddress.orEmpty()

    override val remotePortForLwIP: Int get() = remotePort

    // Called by lwIP when the handshake completes; adopts the addresses and ports lwIP actually
    // used and creates the per-connection state that reads and writes need.
    override fun lwipDidOpen(
        connId: Int,
        generation: Int,
        srcAddr: String,
        localPort: Int,
        dstAddr: String,
        remotePort: Int,
        ipVersion: Int,
    ) {
        if (cleanupDone.get() || explicitDisconnect) return
        val expected = currentConnId.get()
        // Accepts the callback if it matches the current id, or claims the id when none is set
        // yet; if another thread changed the id meanwhile, the final recheck drops callbacks for
        // any other connection.
        if (expected != connId && !(expected < 0 && currentConnId.compareAndSet(-1, connId))) {
            if (currentConnId.get() != connId) return
        }
        localAddress = canonicalAddress(srcAddr)
        this.localPort = localPort
        remoteAddress = canonicalAddress(dstAddr)
        this.remotePort = remotePort

        val state = ConnState(connId = connId, generation = generation, connected = true)
        state.readRequested = pendingReadRequest
        // The state is stored before the status change so a delegate calling readData or write
        // from didConnect finds it.
        connStates[connId] = state
        status = KLSocketStatus.Established
        delegate?.didConnect(this)
    }

    override fun lwipDidReceive(connId: Int, generation: Int, data: ByteArray) {
        val state = connStates[connId] ?: return
        // A stale generation means the id was reused, so the data belongs to an older connection
        // and is ignored.
        if (state.generation != generation) return
        if (cleanupDone.get()) return
        if (data.isEmpty()) return
        // Bytes are reserved before buffering; over the read budget the connection is aborted
        // rather than buffering past the limit.
        if (!reserveReadBytes(data.size.toLong())) {
            abortForResourceLimit(connId, generation)
            return
        }
        synchronized(state) { state.readBuffer.write(data) }
        tryDeliverRead(state)
    }

    override fun lwipDidWriteComplete(connId: Int, generation: Int, ackedBytes: Int) {
        val state = connStates[connId] ?: return
        if (state.generation != generation) return
        if (cleanupDone.get()) return
        // A non-positive count releases nothing.
        if (ackedBytes <= 0) return
        releaseAcknowledgedWriteBytes(ackedBytes.toLong())
    }

    override fun lwipDidOutput(packet: ByteArray, localPort: Int): Int {
        if (cleanupDone.get()) return 0
        // lwIP reports its chosen local port here, which is what lets canReceivePacketFromTunnel
        // start accepting replies.
        if (localPort > 0) this.localPort = localPort
        // Returns 0 when the packet was sent or deferred to an async rebind and -1 when the peer
        // write failed or the masquerade state changed.
        return routeIPPacketToPeer(packet)
    }

    override fun lwipDidClose(connId: Int, generation: Int, reason: Int) {
        val state = connStates[connId]
        // Closes for an older generation are ignored so they cannot tear down a newer connection
        // with the same id.
        if (state != null && state.generation != generation) return
        var delivered = false
        if (state != null && !explicitDisconnect) {
            synchronized(state) {
                state.remoteClosed = true
                // A remote close with unread or in-flight data is deferred: tryDeliverRead
                // finishes cleanup once the buffer drains.
                if (state.readBuffer.size() > 0 || state.readDeliveryInProgress) delivered = true
            }
        }
        if (state != null && delivered) {
            status = KLSocketStatus.Disconnecting
            tryDeliverRead(state)
            return
        }
        // Without pending data the connection ends now; the delegate is notified only for closes
        // not started locally.
        connStates.remove(connId)
        currentConnId.compareAndSet(connId, -1)
        finishCleanup(notifyDelegate = !explicitDisconnect)
    }

    open fun rejectTSMP() {
        forceDisconnect()
    }

    internal open fun rebindAfterEngineReconnect() {
        if (cleanupDone.get()) return
        val addr = remoteAddress
        if (addr.isNullOrEmpty()) return
        // The flag is cleared in finally so a later reconnect can rebind again even if this
        // attempt fails or is cancelled.
        if (!reconnectRebindInFlight.compareAndSet(false, true)) return
        scope.launch {
            try {
                val peer = resolvePeerForRemoteAddress()
                // Nothing changes if no live peer serves the destination; the connection keeps its
                // current binding.
                if (peer == null || cleanupDone.get() || !engine.isLivePeer(peer)) return@launch
                // A peer needing a different masquerade address than the one this connection uses
                // cannot carry it, so the connection is closed.
                if (!peerMatchesBoundMasqState(peer)) {
                    failForMasqTransition()
                    return@launch
                }
                bindPeer(peer)
                val connId = currentConnId.get()
                if (connId >= 0) {
                    val st = connStates[connId]
                    if (st != null && st.connected) {
                        // Asks lwIP to send pending segments now that packets have a live peer
                        // again.
                        lwipRuntime.outputNow(this@KLTailscaleTCPSocket, connId, st.generation)
                    }
                }
            } finally {
                reconnectRebindInFlight.set(false)
            }
        }
    }

    // ------------------------------------------------------------------
    // Per-connection state
    // ------------------------------------------------------------------

    data class ConnState(
        val connId: Int,
        val generation: Int,
        var connected: Boolean = false,
    ) {
        /**
         * Guarded by synchronized on the ConnState; holds received bytes until a read is
         * requested.
         */
        val readBuffer = ByteArrayOutputStream()
        /**
         * Guarded by its own lock together with writeOffset and writeDraining.
         */
        val writeQueue: ArrayDeque<QueuedWrite> = ArrayDeque()
        /**
         * Bytes of the head queued write already handed to lwIP.
         */
        var writeOffset: Int = 0
        var readRequested: Boolean = false
        var remoteClosed: Boolean = false
        var writeDraining: Boolean = false
        /** Guards against reentrant read delivery. */
        var readDeliveryInProgress: Boolean = false
    }

    data class QueuedWrite(val bytes: ByteArray)

    // ------------------------------------------------------------------
    // Internal delivery / drain loops
    // ------------------------------------------------------------------

    private fun tryDeliverRead(state: ConnState) {
        /**
         * Only one delivery runs at a time; it takes the whole buffer, clears the request and
         * marks delivery in progress, all under the state lock.
         */
        val data: ByteArray
        val acquired = synchronized(state) {
            if (state.readDeliveryInProgress) return
            if (state.readRequested && state.readBuffer.size() > 0) {
                data = state.readBuffer.toByteArray(); state.readBuffer.reset(); state.readRequested = false
                state.readDeliveryInProgress = true; pendingReadRequest = false; true
            } else { data = ByteArray(0); false }
        }
        if (!acquired) return
        /**
         * The read reservation is released as soon as the bytes leave the buffer, before the
         * delegate sees them.
         */
        releaseReadBytes(data.size.toLong())
        try {
            // Tell lwIP the data has been copied out of its buffers.
            acknowledgeDeliveredBytes(state, data.size)
            delegate?.didRead(data, this)
        } finally {
            val remoteClosedNow: Boolean
            val shouldContinue: Boolean
            synchronized(state) {
                // The delegate may have requested another read or more data may have arrived
                // during didRead, so both are rechecked under the lock.
                state.readDeliveryInProgress = false
                val empty = state.readBuffer.size() == 0
                remoteClosedNow = state.remoteClosed && empty
                shouldContinue = state.readRequested && !empty
            }
            // A remote close deferred by lwipDidClose completes here once nothing is left to
            // deliver.
            if (remoteClosedNow) {
                connStates.remove(state.connId)
                currentConnId.compareAndSet(state.connId, -1)
                finishCleanup(notifyDelegate = !explicitDisconnect)
            } else if (shouldContinue) {
                tryDeliverRead(state)
            }
        }
    }

    private fun acknowledgeDeliveredBytes(state: ConnState, byteCount: Int) {
        // Acknowledgements are split into chunks of at most 65535, e.g. 150000 bytes go as 65535,
        // 65535 and 18930; a nonzero return stops the rest.
        var remaining = byteCount
        while (remaining > 0) {
            val chunk = minOf(remaining, MAX_READ_ACK_CHUNK)
            if (lwipRuntime.acknowledgeRead(this, state.connId, state.generation, chunk) != 0) break
            remaining -= chunk
        }
    }

    private fun drainWrites(state: ConnState) {
        // Runs on the coroutine scope, so cancelling it in finishCleanup also ends a running loop.
        while (!cleanupDone.get()) {
            val (pending, offset) = synchronized(state.writeQueue) {
                // Clearing writeDraining under the same lock as the empty check lets the next
                // write start a new drain.
                val p = state.writeQueue.firstOrNull() ?: run { state.writeDraining = false; return }
                p to state.writeOffset
            }
            val remaining = pending.bytes.size - offset
            // The head may already be fully sent when a previous completion lost the identity
            // check, so it is completed without writing.
            if (remaining <= 0) { completeQueuedWrite(state, pending); continue }

            // Writes go in chunks of at most 4096 bytes, e.g. 10000 bytes go as 4096, 4096 and
            // 1808.
            val chunkLen = minOf(remaining, WRITE_CHUNK_BYTES)
            val chunk = pending.bytes.copyOfRange(offset, offset + chunkLen)
            val rc = lwipRuntime.write(this, state.connId, state.generation, chunk)
            if (rc != 0) {
                // After an explicit disconnect the failed write ends the socket quietly, as before.
                if (explicitDisconnect) disconnect() else abortForResourceLimit(state.connId, state.generation)
                return
            }
            // Counts bytes handed to lwIP but not yet acknowledged; lwipDidWriteComplete lowers
            // it.
            synchronized(this) { unackedInLwipBytes += chunkLen.toLong() }

            val completed = synchronized(state.writeQueue) {
                // The offset only advances if the same write is still at the head, since another
                // path may have changed the queue meanwhile.
                if (state.writeQueue.firstOrNull() !== pending) return@synchronized false
                state.writeOffset += chunkLen
                state.writeOffset >= pending.bytes.size
            }
            if (completed) completeQueuedWrite(state, pending)
        }
    }

    // didWrite fires once a write is fully handed to lwIP, not when the remote acknowledges it.
    private fun completeQueuedWrite(state: ConnState, pending: QueuedWrite) {
        val removed = synchronized(state.writeQueue) {
            if (state.writeQueue.firstOrNull() !== pending) return@synchronized false
            state.writeQueue.removeFirst()
            state.writeOffset = 0
            true
        }
        if (removed) delegate?.didWrite(pending.bytes, this)
    }

    private fun routeIPPacketToPeer(packet: ByteArray): Int {
        if (packet.size < 20) return 0

        // A bound peer is reused only while the engine still reports it live; otherwise the
        // packet's own destination picks the peer.
        val liveBound = boundPeer?.takeIf { engine.isLivePeer(it) }
        var peer = liveBound
        if (peer == null) peer = resolvePeerForPacket(packet)
        if (peer == null) {
            // With no peer, a copy is sent after an async rebind and 0 is returned so lwIP does
            // not treat it as a failure.
            rebindPeerAndSend(packet.copyOf())
            return 0
        }
        if (peer !== liveBound) {
            // Switching to a peer with different masquerade state fails the connection
            // asynchronously and refuses this packet with -1.
            if (!peerMatchesBoundMasqState(peer)) {
                scope.launch { failForMasqTransition() }
                return -1
            }
            bindPeer(peer)
        }
        return if (peer.writeIPPacket(packet)) 0 else -1
    }

    private fun rebindPeerAndSend(packet: ByteArray) {
        if (cleanupDone.get()) return
        // While another rebind is running, this packet is not sent through this path.
        if (!packetRebindInFlight.compareAndSet(false, true)) return
        scope.launch {
            try {
                val peer = resolvePeerForRemoteAddress()
                if (peer == null || cleanupDone.get() || !engine.isLivePeer(peer)) return@launch
                if (!peerMatchesBoundMasqState(peer)) {
                    failForMasqTransition()
                    return@launch
                }
                bindPeer(peer)
                peer.writeIPPacket(packet)
            } finally {
                packetRebindInFlight.set(false)
            }
        }
    }

    private fun abortForResourceLimit(connId: Int, generation: Int) {
        // The id is cleared only if it still refers to this connection.
        currentConnId.compareAndSet(connId, -1)
        lwipRuntime.abort(this, connId, generation)
        finishCleanup(notifyDelegate = true)
    }

    private fun failForMasqTransition() {
        if (cleanupDone.get()) return
        val connId = currentConnId.getAndSet(-1)
        val generation = if (connId >= 0) connStates[connId]?.generation else null
        // Closes gracefully rather than aborting, and always notifies the delegate.
        if (connId >= 0) lwipRuntime.close(this, connId, generation)
        finishCleanup(notifyDelegate = true)
    }

    private fun finishCleanup(notifyDelegate: Boolean) {
        // Runs once; later callers return at once.
        if (!cleanupDone.compareAndSet(false, true)) return
        connStates.clear()
        releaseAllReadBytes()
        releaseAllWriteBytes()
        releaseTCPSession()
        engine.unregisterTCPSocket(this)
        // Cancelling the scope stops drain and rebind coroutines; no new ones can be launched on
        // it afterwards.
        scope.cancel()
        status = KLSocketStatus.Closed
        if (notifyDelegate) delegate?.didDisconnect(this)
    }

    // ------------------------------------------------------------------
    // Flow control + memory limits
    // ------------------------------------------------------------------

    private fun releaseAcknowledgedWriteBytes(byteCount: Long) {
        // Acknowledged bytes consume reservations in write order; e.g. with reservations of 1000
        // and 500 bytes, an ack of 1200 removes the first and releases its cost, leaving 300 on
        // the second.
        var remaining = byteCount
        var toRelease = 0L
        synchronized(this) {
            unackedInLwipBytes = (unackedInLwipBytes - byteCount).coerceAtLeast(0L)
            while (remaining > 0L && writeReservations.isNotEmpty()) {
                val r = writeReservations.first()
                val consumed = minOf(remaining, r.remainingLength.toLong()).toInt()
                r.remainingLength -= consumed
                remaining -= consumed.toLong()
                if (r.remainingLength == 0) {
                    writeReservations.removeFirst()
                    // The cost is clamped so the counter cannot go negative if
                    // releaseAllWriteBytes already zeroed it.
                    val cost = minOf(r.cost, reservedWriteBytes)
                    reservedWriteBytes -= cost
                    toRelease += cost
                }
            }
        }
        // The global release happens outside the lock.
        memoryLimits.releaseTCPWriteBufferBytes(toRelease)
    }

    private fun reserveReadBytes(byteCount: Long): Boolean {
        if (byteCount == 0L) return true
        synchronized(this) {
            val limit = memoryLimits.tcpReadBufferBytes
            // The per-socket check is written as reserved > limit - byteCount so the sum cannot
            // overflow, e.g. limit 1000, reserved 900, request 200 is refused since 900 > 800.
            if (cleanupDone.get() || byteCount > limit || reservedReadBytes > limit - byteCount) return false
            // The global budget is reserved only after the per-socket check passes; the per-socket
            // counter grows only if both succeed.
            if (!memoryLimits.reserveTCPReadBufferBytes(byteCount)) return false
            reservedReadBytes += byteCount
        }
        return true
    }

    private fun releaseReadBytes(byteCount: Long) {
        if (byteCount == 0L) return
        val release = synchronized(this) {
            // Clamped to what is reserved so repeated releases cannot drive the counter below
            // zero.
            val rel = minOf(byteCount, reservedReadBytes)
            reservedReadBytes -= rel
            rel
        }
        memoryLimits.releaseTCPReadBufferBytes(release)
    }

    private fun releaseAllReadBytes() {
        val release = synchronized(this) {
            val rel = reservedReadBytes
            reservedReadBytes = 0L
            rel
        }
        memoryLimits.releaseTCPReadBufferBytes(release)
    }

    private fun reserveWriteBytes(requested: Int, cost: Long): Boolean {
        synchronized(this) {
            val limit = memoryLimits.tcpWriteBufferBytes
            // The same overflow-safe check as reserveReadBytes, applied to the accounted cost
            // rather than the raw length.
            if (cleanupDone.get() || cost > limit || reservedWriteBytes > limit - cost) return false
            if (!memoryLimits.reserveTCPWriteBufferBytes(cost)) return false
            reservedWriteBytes += cost
            // The raw length is recorded so acknowledgements, which count raw bytes, can consume
            // it.
            writeReservations.addLast(WriteReservation(requested, cost))
        }
        return true
    }

    private fun releaseAllWriteBytes() {
        val release = synchronized(this) {
            val rel = reservedWriteBytes
            reservedWriteBytes = 0L
            unackedInLwipBytes = 0L
            writeReservations.clear()
            rel
        }
        memoryLimits.releaseTCPWriteBufferBytes(release)
    }

    private fun reserveTCPSession(): Boolean {
        if (!memoryLimits.reserveTCPSession()) return false
        tcpSessionReserved = true
        return true
    }

    private fun releaseTCPSession() {
        // The flag makes the release happen only if connectTo reserved a session, and at most
        // once.
        if (tcpSessionReserved) {
            memoryLimits.releaseTCPSession()
            tcpSessionReserved = false
        }
    }

    // ------------------------------------------------------------------
    // Peer / route resolution
    // ------------------------------------------------------------------

    private fun bindPeer(peer: KLTailscalePeerLike) {
        boundPeer = peer
        // Registers the socket again under the peer's node key alongside the earlier keyless
        // registration in connectTo.
        engine.registerTCPSocket(this, engine.nodeKeyHexForPeer(peer))
    }

    private fun peerMatchesBoundMasqState(peer: KLTailscalePeerLike): Boolean {
        // A peer is acceptable only if its masquerade address equals both the one bound at connect
        // and the current local address, or if neither it nor the bound state has one; e.g. bound
        // null and new masq X gives false.
        val isIPv6 = remoteAddress?.contains(':') == true
        val peerInfo = engine.peerInfoForPeer(peer)
        val newMasq = peerInfo?.selfMasqAddressForFamily(isIPv6)?.let(::canonicalAddress)
        return if (newMasq != null) {
            newMasq == boundMasqAddr && newMasq == localAddress
        } else {
            boundMasqAddr == null
        }
    }

    private fun resolvePeerForRemoteAddress(): KLTailscalePeerLike? {
        val remote = remoteAddress ?: return null
        return if (remote.contains(':')) {
            engine.peerForDestinationIP6(remote, routeOptions)
        } else {
            engine.peerForDestinationIP4(remote, routeOptions)
        }
    }

    private fun resolvePeerForPacket(packet: ByteArray): KLTailscalePeerLike? {
        // The peer is chosen by the packet's destination address family taken from the version
        // nibble; IPv6 fragments yield no peer.
        return when ((packet[0].toInt() and 0xff) shr 4) {
            4 -> {
                if (packet.size < 20) return null
                val dst = formatIPv4(packet.copyOfRange(16, 20)) ?: return null
                engine.peerForDestinationIP4(dst, routeOptions)
            }
            6 -> {
                val parsed = KLIPv6PacketParser.parse(packet) ?: return null
                if (parsed.isFragment) return null
                engine.peerForDestinationIP6(parsed.destinationAddress, routeOptions)
            }
            else -> null
        }
    }

    private fun destinationIsRoutable(): Boolean {
        val remote = remoteAddress ?: return false
        return if (remote.contains(':')) engine.hasRouteForDestinationIP6(remote, routeOptions)
        else engine.hasRouteForDestinationIP4(remote, routeOptions)
    }

    private fun formatIPv4(bytes: ByteArray): String? {
        if (bytes.size != 4) return null
        // Bytes are masked to unsigned so 0xC0 prints as 192, not -64.
        return bytes.joinToString(".") { (it.toInt() and 0xff).toString() }
    }

    private fun formatIPv6(bytes: ByteArray): String? {
        if (bytes.size != 16) return null
        return try {
            InetAddress.getByAddress(bytes).hostAddress
        } catch (_: Exception) {
            null
        }
    }

    private fun readPort(data: ByteArray, offset: Int): Int {
        // Reads a big-endian 16-bit port, e.g. bytes 0x01 0xBB give 443.
        return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
    }

    private fun canonicalAddress(address: String): String {
        // Normalizes literals so equal addresses written differently, such as "0:0::1" and "::1",
        // compare equal; if InetAddress throws, the lowercased input is kept.
        return runCatching { InetAddress.getByName(address).hostAddress }
            .getOrDefault(address.lowercase())
    }

    private fun canonicalLiteralAddress(host: String): String? {
        // Returns a normalized address only for literals: a bracketed or bare IPv6 form, or four
        // dotted numbers each 0..255; anything else yields null and no lookup is attempted.
        var clean = host.trim()
        clean = clean.removePrefix("[").removeSuffix("]")
        val octets = clean.split('.')
        val isIPv4Pattern = octets.size == 4 && octets.all { o -> o.toIntOrNull()?.let { it in 0..255 } == true }
        if (isIPv4Pattern || clean.contains(':')) {
            val addr = try { InetAddress.getByName(clean) } catch (_: Throwable) { null }
            if (addr != null) {
                // The parsed address must be the family the text looked like, four bytes for
                // dotted quads and sixteen for colon forms.
                val isV4Ok = !isIPv4Pattern || addr.address.size == 4
                val isV6Ok = !clean.contains(':') || addr.address.size == 16
                if (isV4Ok && isV6Ok) return addr.hostAddress
            }
        }
        return null
    }

    fun resolveDestination(host: String): String? {
        // Resolution order is literal, MagicDNS answer, exit-node DNS, then the system resolver.
        val literal = canonicalLiteralAddress(host)
        if (literal != null) return literal

        val snap = engine.snapshot.get()
        if (snap != null) {
            val mdns = snap.resolveMagicDNS(host)
            if (mdns != null) return canonicalAddress(mdns)
        }
        // A MagicDNS name with no answer fails here instead of falling through to other resolvers.
        if (snap?.isMagicDNSName(host) == true) return null

        val exitDNSAnswers = engine.resolveHostViaExitDNS(host, routeOptions)
        // Empty exit DNS answers, or no answers while exit DNS is enabled for these options, end
        // resolution without trying the system resolver.
        val shouldDeferSystemFallback = exitDNSAnswers?.isEmpty() == true ||
            (exitDNSAnswers == null && KLTailscaleExitDNS.isEnabledForOptions(routeOptions))
        if (shouldDeferSystemFallback) return null

        // Resolver errors count as no answers, so resolution returns null instead of throwing.
        val allResolved = exitDNSAnswers ?: runCatching { systemResolver(host) }.getOrElse { emptyList() }
        val mapped = allResolved.mapNotNull(::canonicalLiteralAddress).distinct()
        val ipv6 = mapped.filter { it.contains(':') }
        val ipv4 = mapped.filter { !it.contains(':') }

        // The preferred family depends on whether the exit node advertises IPv4: first a routable
        // address of that family, then a routable one of the other, then any address in the same
        // family order.
        return if (engine.exitNodeAdvertisesV4(routeOptions)) {
            ipv4.firstOrNull { engine.hasRouteForDestinationIP4(it, routeOptions) }
                ?: ipv6.firstOrNull { engine.hasRouteForDestinationIP6(it, routeOptions) }
                ?: ipv4.firstOrNull()
                ?: ipv6.firstOrNull()
        } else {
            ipv6.firstOrNull { engine.hasRouteForDestinationIP6(it, routeOptions) }
                ?: ipv4.firstOrNull { engine.hasRouteForDestinationIP4(it, routeOptions) }
                ?: ipv6.firstOrNull()
                ?: ipv4.firstOrNull()
        }
    }

    // Debug accessor for the memory accounting of this socket.
    fun debugTCPMemoryStats(): Map<String, Long> {
        var readBufferBytes = 0L
        var writeBufferBytes = 0L
        for (state in connStates.values) {
            synchronized(state) { readBufferBytes += state.readBuffer.size().toLong() }
            synchronized(state.writeQueue) {
                var idx = 0
                for (pending in state.writeQueue) {
                    // Only the head write is partly sent, so its remaining size starts at
                    // writeOffset; later writes count in full.
                    val off = if (idx == 0) state.writeOffset else 0
                    var remaining = pending.bytes.size - off
                    if (remaining < 0) remaining = 0
                    writeBufferBytes += remaining.toLong()
                    idx++
                }
            }
        }
        // The counters are read together under the lock so they form one consistent snapshot.
        val local = synchronized(this) {
            longArrayOf(
                unackedInLwipBytes,
                reservedReadBytes,
                reservedWriteBytes,
                writeReservations.size.toLong(),
            )
        }
        return mapOf(
            "readBufferBytes" to readBufferBytes,
            "writeBufferBytes" to writeBufferBytes,
            "unackedInLwipBytes" to local[0],
            "reservedReadBytes" to local[1],
            "reservedWriteBytes" to local[2],
            "writeReservations" to local[3],
        )
    }

    companion object {
        /**
         * Upper bounds for one lwIP write in drainWrites and for one read acknowledgement in
         * acknowledgeDeliveredBytes.
         */
        private const val WRITE_CHUNK_BYTES = 4096
        private const val MAX_READ_ACK_CHUNK = 65535
    }
}
