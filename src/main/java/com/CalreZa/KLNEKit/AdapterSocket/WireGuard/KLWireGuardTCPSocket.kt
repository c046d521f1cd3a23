/*
 * Runs one TCP connection over a WireGuard packet tunnel by driving a shared lwIP context runtime.
 * connectTo takes a context lease and asks lwIP to connect. lwIP then emits IP packets through
 * lwipContextDidOutput, which writes them to the tunnel, and tunnel packets that match this
 * connection go back into lwIP through receivePacketFromTunnel. Runtime callbacks for open,
 * receive, write-complete and close update per-connection ConnState, status and the delegate.
 * Inbound data is buffered until readData asks for it and is then acknowledged to lwIP. Writes are
 * copied, queued and drained by a coroutine. Buffered bytes are reserved against
 * KLTailscaleMemoryLimits and given back on acknowledgement or teardown.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleMemoryLimits
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.Utils.KLLwIPContextConfig
import com.CalreZa.KLNEKit.Utils.KLLwIPContextListener
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime.Lease

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Serves both as the socket that callers use and as the listener registered with the lwIP runtime.
 * Each runtime callback is checked against the current lease's contextId, and callbacks for any
 * other context are ignored.
 */
open class KLWireGuardTCPSocket(
    private val tunnel: KLWireGuardPacketTunnel,
    requestedIPv4Address: String?,
    requestedIPv6Address: String?,
    requestedMTU: Int,
    private val lwipRuntime: KLLwIPContextRuntime = KLLwIPContextRuntime.shared,
) : KLSocket(), KLLwIPContextListener {

    /**
     * Holds the copy that write makes of the caller's array, so later changes the caller makes to
     * its array do not affect queued data.
     */
    data class QueuedWrite(
        val bytes: ByteArray,
    )

    /**
     * One entry per accepted write, in write order. remainingLength counts that write's bytes not
     * yet reported complete by lwIP. cost is the accounted amount reserved, and it is given back
     * only when remainingLength reaches zero.
     */
    data class WriteReservation(
        var remainingLength: Int,
        val cost: Long,
    )

    /**
     * generation tells apart reuses of the same lwIP connId. Callbacks that carry a different
     * generation are ignored.
     */
    data class ConnState(
        val connId: Int,
        val generation: Int,
        var connected: Boolean = false,
        var closing: Boolean = false,
    ) {
        /**
         * Holds data that has been received but not yet delivered. Guarded by its own monitor,
         * together with readRequested.
         */
        val readBuffer = ByteArrayOutputStream()
        val writeQueue = ArrayDeque<QueuedWrite>()
        /**
         * Bytes of the head QueuedWrite already passed to tcpWrite. Only the head of the queue can
         * be partly sent.
         */
        var writeOffset = 0
        /**
         * True while a drain coroutine owns the queue. It is read and written only under the
         * writeQueue lock.
         */
        var draining: Boolean = false
        /**
         * Set by readData and cleared by each delivery, so one readData yields at most one
         * didRead.
         */
        var readRequested: Boolean = false
    }

    private val memoryLimits = KLTailscaleMemoryLimits.current
    /**
     * A non-positive request falls back to 1420, and the result is then capped by the memory
     * limits. For example, 0 gives 1420, which becomes 1280 if maximumTunnelMTU is 1280.
     */
    private val mtu = (requestedMTU.takeIf { it > 0 } ?: 1420).coerceAtMost(memoryLimits.maximumTunnelMTU)

    /**
     * Passes no IPv6 address, so an IPv6 destination later fails in connectTo because there is no
     * local IPv6 address.
     */
    constructor(
        tunnel: KLWireGuardTunnel,
        address: String = DEFAULT_IPV4_ADDRESS,
        requestedMTU: Int = 1420,
    ) : this(tunnel, address, null, requestedMTU, KLLwIPContextRuntime.shared)

    constructor(
        tunnel: KLWireGuardTunnel,
        address: String?,
        requestedIPv6Address: String?,
        requestedMTU: Int = 1420,
    ) : this(tunnel, address, requestedIPv6Address, requestedMTU, KLLwIPContextRuntime.shared)

    constructor(
        tunnel: KLWireGuardPacketTunnel,
        address: String,
        requestedMTU: Int,
        lwipRuntime: KLLwIPContextRuntime,
    ) : this(tunnel, address, null, requestedMTU, lwipRuntime)
    /**
     * A null or blank request falls back to the default. Addresses are canonicalised so that later
     * string comparisons in sameAddress match equal addresses written in different forms.
     */
    private val localIPv4Address = canonicalAddress(requestedIPv4Address?.takeUnless { it.isBlank() } ?: DEFAULT_IPV4_ADDRESS)
    /**
     * The value is kept only if its canonical form contains ':'. An IPv4 literal passed here
     * therefore leaves IPv6 disabled.
     */
    private val localIPv6Address = requestedIPv6Address?.takeUnless { it.isNullOrBlank() }?.let(::canonicalAddress)?.takeIf { ':' in it }
    /**
     * -1 means no connection. It is set either by connectTo's compare-and-set or by
     * lwipContextDidOpen.
     */
    private val currentConnId = AtomicInteger(-1)
    private val connStates = ConcurrentHashMap<Int, ConnState>()
    /**
     * The SupervisorJob keeps one failed drain coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @Volatile
    private var contextLease: Lease? = null

    @Volatile
    private var localAddress: String = localIPv4Address

    @Volatile
    private var remoteAddress: String? = null

    @Volatile
    private var remoteIPVersion = 4

    @Volatile
    private var remotePort = 0

    @Volatile
    private var localPort = 0

    /**
     * Bytes this socket holds in the shared read budget. It is changed only under this object's
     * lock.
     */
    @Volatile
    private var reservedReadBytes = 0L

    /**
     * Sum of the costs of the live writeReservations. It is changed only under this object's lock.
     */
    @Volatile
    private var reservedWriteBytes = 0L

    @Volatile
    private var tcpSessionReserved = false

    /**
     * Bytes handed to tcpWrite and not yet reported complete. It is only used for the debug
     * statistics.
     */
    @Volatile
    private var unackedInLwipBytes = 0L

    private val writeReservations = ArrayDeque<WriteReservation>()
    /**
     * Once set, output, packet input and new reservations are refused. connectTo clears it again.
     */
    private val terminal = AtomicBoolean(false)
    /**
     * Lets disconnect act only once. It also stops lwipContextDidClose from reporting
     * didDisconnect for a close the caller asked for.
     */
    private val explicitDisconnect = AtomicBoolean(false)

    init {
        name = "WireGuard-TCP"
        status = KLSocketStatus.Invalid
    }

    val sourceIPAddress: String
        get() = localAddress

    /**
     * The session slot is reserved first, so every failure path after that point calls
     * releaseTCPSession before failConnection.
     */
    open fun connectTo(host: String, port: Int) {
        if (!lwipRuntime.isAvailable) {
            failConnection()
            return
        }
        if (!memoryLimits.reserveTCPSession()) {
            failConnection()
            return
        }
        tcpSessionReserved = true
        val resolvedHost = resolveAddress(host)
        if (resolvedHost == null) {
            releaseTCPSession()
            failConnection()
            return
        }
        val ipVersion = if (':' in resolvedHost) 6 else 4
        val localAddress = when (ipVersion) {
            6 -> localIPv6Address
            else -> localIPv4Address
        }
        if (localAddress == null) {
            releaseTCPSession()
            failConnection()
            return
        }
        this.localAddress = localAddress
        remoteAddress = resolvedHost
        remoteIPVersion = ipVersion
        remotePort = port
        localPort = 0
        // These flags are reset so a socket that closed earlier can connect again.
        terminal.set(false)
        explicitDisconnect.set(false)
        status = KLSocketStatus.Connecting
        // The context is always configured with both local addresses, whatever the destination's
        // version.
        val lease = lwipRuntime.acquire(
            config = KLLwIPContextConfig(
                ipv4Address = localIPv4Address,
                ipv6Address = localIPv6Address,
            ),
            listener = this,
        )
        if (lease == null) {
            releaseTCPSession()
            failConnection()
            return
        }
        contextLease = lease
        // Source port 0 lets lwIP choose a port. The real port is learned from lwipContextDidOpen
        // or captureLocalPort.
        val connId = lwipRuntime.tcpConnect(
            lease = lease,
            srcAddr = this.localAddress,
            srcPort = 0,
            dstAddr = resolvedHost,
            dstPort = port,
            ipVersion = ipVersion,
        )
        if (connId < 0) {
            releaseContext(lease)
            releaseTCPSession()
            failConnection()
            return
        }
        // lwipContextDidOpen may already have set the id during tcpConnect. The compare-and-set
        // from -1 keeps that value, and the terminal check avoids reviving a connection that
        // already closed.
        if (!terminal.get()) {
            currentConnId.compareAndSet(-1, connId)
        }
    }

    /**
     * If nothing is buffered yet, the request flag stays set and the next lwipContextDidReceive
     * delivers the data.
     */
    override fun readData() {
        val connId = currentConnId.get()
        if (connId < 0) return
        connStates[connId]?.let { state ->
            synchronized(state.readBuffer) {
                state.readRequested = true
            }
            deliverRead(connId, state)
        }
    }

    /**
     * Empty writes, and writes made while no connection exists, are dropped without any callback.
     */
    override fun write(data: ByteArray, tag: Int?) {
        val connId = currentConnId.get()
        if (connId < 0) return
        if (data.isEmpty()) return
        connStates[connId]?.let { state ->
            val retainedWriteBytes = memoryLimits.accountedQueuedBytesForLength(data.size)
            // The reservation is taken while holding the queue lock, so reservation order matches
            // queue order. The lock order here is writeQueue, then this object.
            val shouldStartDrain = synchronized(state.writeQueue) {
                if (!reserveWriteBytes(data.size, retainedWriteBytes)) {
                    return@synchronized null
                }
                state.writeQueue.addLast(QueuedWrite(data.copyOf()))
                if (state.draining) {
                    false
                } else {
                    state.draining = true
                    true
                }
            }
            // A null result means the reservation was refused. The connection is aborted through
            // lwIP when a lease exists, and otherwise torn down locally.
            if (shouldStartDrain == null) {
                contextLease?.let { lease ->
                    abortForResourceLimit(lease, connId, state)
                    return
                }
                finishFailedConnection(connId, state, null)
                return
            }
            if (shouldStartDrain) {
                // Only the caller that switched draining to true starts a coroutine, so each
                // connection has at most one drainer.
                scope.launch {
                    var failed = false
                    while (!failed) {
                        val next: Pair<QueuedWrite, Int> = synchronized(state.writeQueue) {
                            // Clearing draining under the same lock as the empty check means a
                            // concurrent write either finds draining true and its item is picked
                            // up, or finds it false and starts a new drain.
                            val request = state.writeQueue.firstOrNull() ?: run {
                                state.draining = false
                                return@launch
                            }
                            request to state.writeOffset
                        }
                        val (request, offset) = next
                        // A 10000-byte write is sent as chunks of 4096, 4096 and 1808 bytes,
                        // because writeOffset advances by each chunk.
                        val chunkSize = (request.bytes.size - offset).coerceAtMost(MAX_WRITE_CHUNK_BYTES)
                        if (chunkSize <= 0) {
                            completeWriteHead(state, request)
                            continue
                        }
                        val chunk = request.bytes.copyOfRange(offset, offset + chunkSize)
                        val lease = contextLease
                        if (lease == null) {
                            failed = true
                            continue
                        }
                        // Any nonzero result counts as failure. It ends the loop and leads to a
                        // close.
                        val result = lwipRuntime.tcpWrite(lease, connId, state.generation, chunk)
                        if (result != 0) {
                            failed = true
                            continue
                        }
                        synchronized(this@KLWireGuardTCPSocket) {
                            unackedInLwipBytes += chunkSize.toLong()
                        }
                        val advanced = synchronized(state.writeQueue) {
                            // The identity check makes sure writeOffset only advances for the
                            // request that was actually sent.
                            if (state.writeQueue.firstOrNull() !== request) {
                                return@synchronized false
                            }
                            state.writeOffset += chunkSize
                            if (state.writeOffset >= request.bytes.size) {
                                state.writeQueue.removeFirst()
                                state.writeOffset = 0
                                true
                            } else {
                                false
                            }
                        }
                        if (advanced) {
                            // didWrite fires once per queued write, after its last chunk is handed
                            // to lwIP, not when lwIP reports it complete.
                            delegate?.didWrite(request.bytes, this@KLWireGuardTCPSocket)
                        }
                    }
                    // Entries left in the queue stay there. The drain flag is cleared before the
                    // close is attempted.
                    synchronized(state.writeQueue) {
                        state.draining = false
                    }
                    disconnectAfterWriteFailure(connId, state)
                }
            }
        }
    }

    override fun disconnect() {
        // Only the first call acts.
        if (!explicitDisconnect.compareAndSet(false, true)) return
        status = KLSocketStatus.Disconnecting
        val lease = contextLease
        val connId = currentConnId.get()
        val state = connId.takeIf { it >= 0 }?.let { connStates[it] }
        state?.closing = true
        // If lwIP accepts the close, teardown is left to lwipContextDidClose. Otherwise everything
        // is released here, with no didDisconnect.
        if (lease != null && connId >= 0 && lwipRuntime.tcpClose(lease, connId, state?.generation) == 0) {
            return
        }
        terminal.set(true)
        currentConnId.compareAndSet(connId, -1)
        connStates.clear()
        releaseAllReadBytes()
        releaseAllWriteBytes()
        releaseTCPSession()
        lease?.let(::releaseContext)
        status = KLSocketStatus.Closed
    }

    /**
     * Does nothing if another ConnState has replaced this one. Local teardown and didDisconnect
     * happen only when tcpClose refuses; otherwise the close callback finishes the job.
     */
    private fun disconnectAfterWriteFailure(connId: Int, state: ConnState) {
        val lease = contextLease ?: return
        if (connStates[connId] !== state) return
        state.closing = true
        if (lwipRuntime.tcpClose(lease, connId, state.generation) != 0) {
            connStates.remove(connId, state)
            currentConnId.compareAndSet(connId, -1)
            terminal.set(true)
            releaseAllReadBytes()
            releaseAllWriteBytes()
            releaseTCPSession()
            releaseContext(lease)
            status = KLSocketStatus.Closed
            delegate?.didDisconnect(this@KLWireGuardTCPSocket)
        }
    }

    /**
     * Releases neither the session nor the lease. Callers release what they hold before calling
     * it.
     */
    private fun failConnection() {
        terminal.set(true)
        status = KLSocketStatus.Closed
        delegate?.didDisconnect(this@KLWireGuardTCPSocket)
    }

    /**
     * remove(connId, state) and the compare-and-set leave a newer connection under the same id
     * untouched.
     */
    private fun finishFailedConnection(connId: Int, state: ConnState, lease: Lease?) {
        connStates.remove(connId, state)
        currentConnId.compareAndSet(connId, -1)
        terminal.set(true)
        releaseAllReadBytes()
        releaseAllWriteBytes()
        releaseTCPSession()
        lease?.let(::releaseContext)
        status = KLSocketStatus.Closed
        delegate?.didDisconnect(this@KLWireGuardTCPSocket)
    }

    /**
     * The buffer is copied and reset under its lock, while the reservation release, lwIP acks and
     * delegate call happen outside it. Acks go in pieces of at most 65535 bytes, for example
     * 150000 as 65535, 65535 and 18930, and they stop at the first nonzero result.
     */
    private fun deliverRead(connId: Int, state: ConnState) {
        val snapshot = synchronized(state.readBuffer) {
            if (!state.readRequested || state.readBuffer.size() == 0) {
                return
            }
            state.readRequested = false
            val bytes = state.readBuffer.toByteArray()
            state.readBuffer.reset()
            bytes
        }
        releaseReadBytes(snapshot.size.toLong())
        contextLease?.let { lease ->
            var remainingAckBytes = snapshot.size
            while (remainingAckBytes > 0) {
                val acknowledgedBytes = remainingAckBytes.coerceAtMost(MAX_READ_ACK_BYTES)
                val result = lwipRuntime.tcpReadAck(lease, connId, state.generation, acknowledgedBytes)
                if (result != 0) break
                remainingAckBytes -= acknowledgedBytes
            }
        }
        delegate?.didRead(snapshot, this@KLWireGuardTCPSocket)
    }

    /**
     * Only removes the head if it is still the given request.
     */
    private fun completeWriteHead(state: ConnState, request: QueuedWrite) {
        synchronized(state.writeQueue) {
            if (state.writeQueue.firstOrNull() === request) {
                state.writeQueue.removeFirst()
                state.writeOffset = 0
            }
        }
    }

    /**
     * Each state's buffers are summed under that state's lock, and the counters are read together
     * under this object's lock. The two halves are not one atomic snapshot.
     */
    fun debugTCPMemoryStats(): Map<String, Long> {
        val readBufferBytes = connStates.values.sumOf { state ->
            synchronized(state.readBuffer) {
                state.readBuffer.size().toLong()
            }
        }
        val queuedWriteBytes = connStates.values.sumOf { state ->
            synchronized(state.writeQueue) {
                // Only the head entry subtracts writeOffset, since later entries have not been
                // sent at all.
                state.writeQueue.withIndex().sumOf { (index, request) ->
                    val offset = if (index == 0) state.writeOffset else 0
                    (request.bytes.size - offset).coerceAtLeast(0).toLong()
                }
            }
        }
        val unackedBytes: Long
        val readReservedBytes: Long
        val writeReservedBytes: Long
        val reservations: Int
        synchronized(this) {
            unackedBytes = unackedInLwipBytes
            readReservedBytes = reservedReadBytes
            writeReservedBytes = reservedWriteBytes
            reservations = writeReservations.size
        }
        return mapOf(
            "readBufferBytes" to readBufferBytes,
            "writeBufferBytes" to queuedWriteBytes,
            "unackedInLwipBytes" to unackedBytes,
            "reservedReadBytes" to readReservedBytes,
            "reservedWriteBytes" to writeReservedBytes,
            "writeReservations" to reservations.toLong(),
        )
    }

    /**
     * Looks at outbound packets to learn lwIP's local port from a TCP segment going from the local
     * address to the remote address and port.
     */
    private fun captureLocalPort(packet: ByteArray) {
        if (packet.size < 20) return
        val version = (packet[0].toInt() and 0xff) ushr 4
        val transportOffset: Int
        val src: String
        val dst: String
        when (version) {
            4 -> {
                // Byte 9 is the IPv4 protocol field, and 6 is TCP.
                if ((packet[9].toInt() and 0xff) != 6) return
                // The low nibble is the header length in 32-bit words. For example, 0x45 gives 20
                // bytes.
                transportOffset = (packet[0].toInt() and 0x0f) * 4
                if (transportOffset < 20 || packet.size < transportOffset + 20) return
                src = ipv4String(packet, 12)
                dst = ipv4String(packet, 16)
            }

            6 -> {
                val parsed = KLIPv6PacketParser.parse(packet) ?: return
                // Fragments are skipped, and a full 20-byte TCP header must fit before packetEnd.
                if (parsed.isFragment || parsed.transportProtocol != 6 || parsed.transportOffset + 20 > parsed.packetEnd) return
                transportOffset = parsed.transportOffset
                src = parsed.sourceAddress
                dst = parsed.destinationAddress
            }

            else -> return
        }
        if (
            version == remoteIPVersion &&
            sameAddress(src, localAddress) &&
            sameAddress(dst, remoteAddress) &&
            readU16(packet, transportOffset + 2) == remotePort
        ) {
            // The source port sits at transport offset 0 and the destination port at offset 2.
            localPort = readU16(packet, transportOffset)
        }
    }

    /**
     * Matches the reverse direction of the connection: the source must be the remote side and the
     * destination the local side, with the ports swapped. Packets are refused until localPort is
     * known.
     */
    fun canReceivePacketFromTunnel(packet: ByteArray): Boolean {
        if (packet.size < 20 || terminal.get()) return false
        val lease = contextLease ?: return false
        // A contextId of zero or below is treated as unusable.
        if (lease.contextId <= 0) return false
        val version = (packet[0].toInt() and 0xff) ushr 4
        val transportOffset: Int
        val src: String
        val dst: String
        when (version) {
            4 -> {
                if ((packet[9].toInt() and 0xff) != 6) return false
                transportOffset = (packet[0].toInt() and 0x0f) * 4
                if (transportOffset < 20 || packet.size < transportOffset + 20) return false
                src = ipv4String(packet, 12)
                dst = ipv4String(packet, 16)
            }

            6 -> {
                val parsed = KLIPv6PacketParser.parse(packet) ?: return false
                if (parsed.isFragment || parsed.transportProtocol != 6 || parsed.transportOffset + 20 > parsed.packetEnd) return false
                transportOffset = parsed.transportOffset
                src = parsed.sourceAddress
                dst = parsed.destinationAddress
            }

            else -> return false
        }
        if (version != remoteIPVersion || localPort <= 0) return false
        val srcPort = readU16(packet, transportOffset)
        val dstPort = readU16(packet, transportOffset + 2)
        return sameAddress(src, remoteAddress) &&
            sameAddress(dst, localAddress) &&
            srcPort == remotePort &&
            dstPort == localPort
    }

    /**
     * Accounted bytes are reserved only while inputPacket runs. If the reservation fails, the
     * packet is dropped without notice.
     */
    fun receivePacketFromTunnel(packet: ByteArray) {
        if (!canReceivePacketFromTunnel(packet)) return
        val lease = contextLease ?: return
        val queuedBytes = memoryLimits.accountedQueuedBytesForLength(packet.size)
        if (!memoryLimits.reserveInboundPacketBytes(queuedBytes)) return
        // Inbound SYN segments, such as the peer's SYN-ACK, are also clamped before lwIP sees
        // them.
        clampMSS(packet)
        try {
            lwipRuntime.inputPacket(lease, packet)
        } finally {
            memoryLimits.releaseInboundPacketBytes(queuedBytes)
        }
    }

    // Lowers the MSS option of SYN segments so that segments fit into the tunnel MTU.
    private fun clampMSS(packet: ByteArray) {
        if (packet.isEmpty()) return
        val version = (packet[0].toInt() and 0xff) ushr 4
        val transportOffset: Int
        val targetMss: Int
        when (version) {
            4 -> {
                if (packet.size < 20 || (packet[9].toInt() and 0xff) != 6) return
                transportOffset = (packet[0].toInt() and 0x0f) * 4
                // 20 bytes of IPv4 header and 20 of TCP. With an MTU of 1420 the target is 1380;
                // in the IPv6 branch, 40 plus 20 gives 1360.
                targetMss = mtu - 40
            }

            6 -> {
                val parsed = KLIPv6PacketParser.parse(packet) ?: return
                if (parsed.isFragment || parsed.transportProtocol != 6) return
                transportOffset = parsed.transportOffset
                targetMss = mtu - 60
            }

            else -> return
        }
        if (packet.size < transportOffset + 20) return
        val flags = packet[transportOffset + 13].toInt() and 0xff
        if ((flags and TCP_SYN) == 0) return
        // The upper nibble of byte 12 is the TCP header length in words. For example, 0x80 gives
        // 32 bytes, which leaves 12 bytes of options.
        val dataOffset = ((packet[transportOffset + 12].toInt() and 0xff) ushr 4) * 4
        val optionsEnd = (transportOffset + dataOffset).coerceAtMost(packet.size)
        var offset = transportOffset + 20
        while (offset < optionsEnd) {
            // Kind 0 ends the option list and kind 1 is a one-byte padding. All other kinds have a
            // length byte, and malformed lengths stop parsing.
            when (packet[offset].toInt() and 0xff) {
                0 -> return
                1 -> offset += 1
                2 -> {
                    if (offset + 1 >= optionsEnd) return
                    val length = packet[offset + 1].toInt() and 0xff
                    if (length < 2 || offset + length > optionsEnd) return
                    if (length == 4) {
                        val mss = readU16(packet, offset + 2)
                        // The MSS is only lowered, never raised.
                        if (mss <= targetMss) return
                        // Incremental one's complement update of the TCP checksum for the new MSS value.
                        val oldChecksum = readU16(packet, transportOffset + 16)
                        var sum = (oldChecksum.inv() and 0xffff) + (mss.inv() and 0xffff) + targetMss
                        // The sum is folded twice because the first fold can itself produce a
                        // carry.
                        sum = (sum and 0xffff) + (sum ushr 16)
                        writeU16(packet, offset + 2, targetMss)
                        writeU16(packet, transportOffset + 16, ((sum and 0xffff) + (sum ushr 16)).inv() and 0xffff)
                        return
                    }
                    // A kind-2 option whose length is not 4 is skipped.
                    offset += length
                }
                else -> {
                    if (offset + 1 >= optionsEnd) return
                    val length = packet[offset + 1].toInt() and 0xff
                    if (length < 2 || offset + length > optionsEnd) return
                    offset += length
                }
            }
        }
    }

    /**
     * Returns 0 on success and -1 when the tunnel write fails. Packets for another context, or
     * arriving after terminal, are dropped but still reported as 0.
     */
    override fun lwipContextDidOutput(contextId: Int, packet: ByteArray, reserved: Int): Int {
        val lease = contextLease ?: return 0
        if (lease.contextId != contextId || terminal.get()) return 0
        captureLocalPort(packet)
        clampMSS(packet)
        return if (tunnel.writePacket(packet)) 0 else -1
    }

    override fun lwipContextDidOpen(
        contextId: Int,
        connId: Int,
        generation: Int,
        srcAddr: String,
        srcPort: Int,
        dstAddr: String,
        dstPort: Int,
        ipVersion: Int,
    ) {
        val lease = contextLease ?: return
        if (lease.contextId != contextId || terminal.get()) return
        val expected = currentConnId.get()
        // A connection id other than the one already recorded belongs to a different connection,
        // so it is ignored.
        if (expected >= 0 && expected != connId) return
        // Only the connection that connectTo asked for is accepted, matched on addresses,
        // destination port and IP version.
        if (!sameAddress(srcAddr, localAddress) || !sameAddress(dstAddr, remoteAddress) || dstPort != remotePort || ipVersion != remoteIPVersion) {
            return
        }
        currentConnId.set(connId)
        localPort = srcPort
        // A new ConnState replaces any earlier one stored under this id.
        connStates[connId] = ConnState(connId, generation, connected = true)
        status = KLSocketStatus.Established
        delegate?.didConnect(this@KLWireGuardTCPSocket)
    }

    /**
     * Data for a stale generation, or for a connection that is closing, is dropped. If the read
     * budget is exceeded, the connection is aborted instead of the data being buffered.
     */
    override fun lwipContextDidReceive(contextId: Int, connId: Int, generation: Int, data: ByteArray) {
        val lease = contextLease ?: return
        if (lease.contextId != contextId || data.isEmpty()) return
        val state = connStates[connId] ?: return
        if (state.generation != generation || state.closing) return
        if (!reserveReadBytes(data.size.toLong())) {
            abortForResourceLimit(lease, connId, state)
            return
        }
        synchronized(state.readBuffer) {
            state.readBuffer.write(data)
        }
        deliverRead(connId, state)
    }

    /**
     * Completions are credited only to the current generation, and they free write reservations in
     * FIFO order.
     */
    override fun lwipContextDidWriteComplete(contextId: Int, connId: Int, generation: Int, length: Int) {
        val lease = contextLease ?: return
        if (lease.contextId != contextId || terminal.get() || length <= 0) return
        val state = connStates[connId] ?: return
        if (state.generation == generation) {
            releaseAcknowledgedWriteBytes(length.toLong())
        }
    }

    /**
     * Teardown still runs when no state exists, for example when the close comes before the open.
     * Releasing the lease is deferred through lwipRuntime.dispatch instead of running inside the
     * callback.
     */
    override fun lwipContextDidClose(contextId: Int, connId: Int, generation: Int, reason: Int) {
        val lease = contextLease ?: return
        if (lease.contextId != contextId) return
        val state = connStates[connId]
        if (state != null && state.generation != generation) return
        if (state != null) {
            connStates.remove(connId, state)
        }
        currentConnId.compareAndSet(connId, -1)
        terminal.set(true)
        releaseAllReadBytes()
        releaseAllWriteBytes()
        releaseTCPSession()
        status = KLSocketStatus.Closed
        lwipRuntime.dispatch {
            releaseContext(lease)
        }
        if (!explicitDisconnect.get()) {
            delegate?.didDisconnect(this@KLWireGuardTCPSocket)
        }
    }

    /**
     * The check compares against limit - length instead of adding, so the sum cannot overflow.
     * Both the per-socket limit and the shared budget must accept the amount.
     */
    private fun reserveReadBytes(length: Long): Boolean {
        if (length == 0L) {
            return true
        }
        synchronized(this) {
            val limit = memoryLimits.tcpReadBufferBytes
            if (terminal.get()) {
                return false
            }
            if (length > limit || reservedReadBytes > limit - length) {
                return false
            }
            if (!memoryLimits.reserveTCPReadBufferBytes(length)) {
                return false
            }
            reservedReadBytes += length
            return true
        }
    }

    /**
     * The reservation entry is only recorded once the shared budget has accepted the bytes.
     */
    private fun reserveWriteBytes(length: Int, retainedBytes: Long): Boolean {
        synchronized(this) {
            val limit = memoryLimits.tcpWriteBufferBytes
            if (terminal.get()) {
                return false
            }
            if (retainedBytes > limit || reservedWriteBytes > limit - retainedBytes) {
                return false
            }
            if (!memoryLimits.reserveTCPWriteBufferBytes(retainedBytes)) {
                return false
            }
            reservedWriteBytes += retainedBytes
            writeReservations.addLast(WriteReservation(length, retainedBytes))
            return true
        }
    }

    /**
     * Example: with reservations of 3000 and 5000 remaining, an ack of 4000 finishes the first
     * (its cost is released) and leaves 4000 on the second. The shared budget is updated outside
     * the lock.
     */
    private fun releaseAcknowledgedWriteBytes(length: Long) {
        var released = 0L
        synchronized(this) {
            unackedInLwipBytes = (unackedInLwipBytes - length).coerceAtLeast(0L)
            var remainingAckedBytes = length
            while (remainingAckedBytes > 0 && writeReservations.isNotEmpty()) {
                val reservation = writeReservations.first()
                val bytesForReservation = remainingAckedBytes
                    .coerceAtMost(reservation.remainingLength.toLong())
                    .toInt()
                reservation.remainingLength -= bytesForReservation
                remainingAckedBytes -= bytesForReservation.toLong()
                if (reservation.remainingLength == 0) {
                    writeReservations.removeFirst()
                    val reservedBytes = reservation.cost.coerceAtMost(reservedWriteBytes)
                    reservedWriteBytes -= reservedBytes
                    released += reservedBytes
                }
            }
        }
        memoryLimits.releaseTCPWriteBufferBytes(released)
    }

    private fun releaseReadBytes(length: Long) {
        if (length == 0L) return
        val released = synchronized(this) {
            // The release is capped at what is held, so extra releases cannot drive the counter
            // negative.
            val releasedBytes = length.coerceAtMost(reservedReadBytes)
            reservedReadBytes -= releasedBytes
            releasedBytes
        }
        memoryLimits.releaseTCPReadBufferBytes(released)
    }

    private fun releaseAllReadBytes() {
        val released = synchronized(this) {
            val releasedBytes = reservedReadBytes
            reservedReadBytes = 0L
            releasedBytes
        }
        memoryLimits.releaseTCPReadBufferBytes(released)
    }

    /**
     * Clears the unacked count and every reservation, because no completions are expected after
     * teardown.
     */
    private fun releaseAllWriteBytes() {
        val released = synchronized(this) {
            val releasedBytes = reservedWriteBytes
            reservedWriteBytes = 0L
            unackedInLwipBytes = 0L
            writeReservations.clear()
            releasedBytes
        }
        memoryLimits.releaseTCPWriteBufferBytes(released)
    }

    /**
     * Local teardown happens only when tcpAbort refuses. Otherwise lwipContextDidClose is expected
     * to finish the teardown.
     */
    private fun abortForResourceLimit(lease: Lease, connId: Int, state: ConnState) {
        state.closing = true
        if (lwipRuntime.tcpAbort(lease, connId, state.generation) != 0) {
            finishFailedConnection(connId, state, lease)
        }
    }

    /**
     * Checking identity and nulling the lease under the lock lets only one of several racing
     * teardown paths release a given lease.
     */
    private fun releaseContext(lease: Lease) {
        val shouldRelease = synchronized(this) {
            if (contextLease !== lease) return@synchronized false
            contextLease = null
            true
        }
        if (shouldRelease) {
            lwipRuntime.release(lease)
        }
    }

    /**
     * The flag, checked and cleared under the lock, makes sure the shared session slot is returned
     * at most once.
     */
    private fun releaseTCPSession() {
        val shouldRelease = synchronized(this) {
            if (!tcpSessionReserved) return@synchronized false
            tcpSessionReserved = false
            true
        }
        if (shouldRelease) {
            memoryLimits.releaseTCPSession()
        }
    }

    /**
     * Literals are normalised through InetAddress. A name may trigger a lookup, and a name that
     * cannot be resolved falls back to its lowercase form.
     */
    private fun canonicalAddress(address: String): String {
        return runCatching { InetAddress.getByName(address).hostAddress }.getOrNull() ?: address.lowercase()
    }

    private fun resolveAddress(address: String): String? {
        return runCatching { InetAddress.getByName(address).hostAddress }.getOrNull()
    }

    /**
     * A null on either side never matches.
     */
    private fun sameAddress(lhs: String?, rhs: String?): Boolean {
        if (lhs == null || rhs == null) return false
        return canonicalAddress(lhs) == canonicalAddress(rhs)
    }

    private fun ipv4String(data: ByteArray, offset: Int): String {
        return (0..3).joinToString(".") { index -> (data[offset + index].toInt() and 0xff).toString() }
    }

    /**
     * Reads a big-endian unsigned 16-bit value.
     */
    private fun readU16(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
    }

    private fun writeU16(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value ushr 8).toByte()
        data[offset + 1] = value.toByte()
    }

    /**
     * MAX_READ_ACK_BYTES caps each tcpReadAck, MAX_WRITE_CHUNK_BYTES caps each tcpWrite, and
     * TCP_SYN is the SYN bit in the flags byte at TCP header offset 13.
     */
    private companion object {
        const val DEFAULT_IPV4_ADDRESS = "10.0.0.2"
        private const val MAX_READ_ACK_BYTES = 65535
        private const val MAX_WRITE_CHUNK_BYTES = 4096
        private const val TCP_SYN = 0x02
    }
}
