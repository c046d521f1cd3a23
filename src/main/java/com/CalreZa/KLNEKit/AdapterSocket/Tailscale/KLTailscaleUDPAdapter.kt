/*
 * Carries UDP datagrams between local clients and tailnet peers by wrapping each outbound payload
 * in a hand-built IPv4 or IPv6 UDP packet and handing it to the peer the engine selects, then
 * unwrapping UDP packets that come back from the tunnel. An outbound write creates or reuses a
 * Session keyed by client and destination endpoints and gives it a tunnel-side source port.
 * Inbound packets are matched to a session by that port, by the remote endpoint and, when both
 * sides know it, by the peer nodeKey, and the payload goes to the delegate. Sessions sit in two
 * maps guarded by one lock and are pruned by a background timer and on each write. Session slots
 * and queued bytes count against shared memory limits, which disconnect gives back.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.Utils.KLUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.random.Random

/**
 * Tailscale UDP Adapter
 *
 * Routes UDP datagrams through the Tailscale tunnel. Each client flow gets its
 * own session with a tunnel-side local port; inbound tunnel traffic is matched
 * back to the originating client by that port and the remote endpoint.
 */
class KLTailscaleUDPAdapter(
    private val engine: KLTailscaleEngine,
    private val ipv4Address: String?,
    private val ipv6Address: String?,
    mtu: Int = DEFAULT_MTU,
    routeOptions: KLTailscaleRouteOptions = KLTailscaleRouteOptions(),
) : KLBaseUDPAdapter() {

    companion object {
        /**
         * Used when the constructor receives zero or a negative MTU; the result is still capped by
         * maximumTunnelMTU.
         */
        private const val DEFAULT_MTU = 1280
        /**
         * A session idle for more than ten minutes is removed by cleanupExpiredSessions.
         */
        private const val SESSION_TIMEOUT_MS = 10 * 60 * 1000L
        private const val CLEANUP_INTERVAL_MS = 30_000L
        private const val IP_PROTO_UDP = 17
        private const val IPV4_HEADER_LENGTH = 20
        private const val IPV6_HEADER_LENGTH = 40
        private const val UDP_HEADER_LENGTH = 8
    }

    /**
     * One client flow: the client endpoint, the destination it sent to, and the tunnel-side source
     * port chosen for it. peerNodeKeyHex is the peer used by the latest write and narrows inbound
     * matching; pinnedPeerHex is the nodeKey this session currently holds a DERP pin for.
     */
    data class Session(
        val clientHost: String,
        val clientPort: Int,
        val destinationHost: String,
        val destinationPort: Int,
        val isIPv6: Boolean,
        var localPort: Int,
        var lastActiveTime: Long = System.currentTimeMillis(),
        var peerNodeKeyHex: String? = null,
        var pinnedPeerHex: String? = null,
    )

    /**
     * updateRouteOptions replaces this whole object; internalWrite reads it once into a local, so
     * a single write uses one consistent set of options.
     */
    @Volatile
    private var routeOptions = routeOptions

    private val memoryLimits = KLTailscaleMemoryLimits.current
    /**
     * Example: an mtu of 0 becomes 1280, which is then lowered to maximumTunnelMTU if that value
     * is smaller.
     */
    private val mtu = min(if (mtu <= 0) DEFAULT_MTU else mtu, memoryLimits.maximumTunnelMTU)
    /**
     * Keyed by outboundKey. This map decides session lifetime, and each entry holds one session
     * slot in memoryLimits.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Index from local port to the sessions using it, for inbound lookup. A port's list is dropped
     * once it is empty, so isNullOrEmpty means the port is free.
     */
    private val sessionsByPort = ConcurrentHashMap<Int, MutableList<Session>>()
    /**
     * Guards compound updates across both maps and the mutable Session fields.
     */
    private val lock = Any()

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var cleanupJob: Job? = null
    /**
     * Flipped once by disconnect, so teardown runs a single time and any later write is reported
     * unsent.
     */
    private val disconnected = AtomicBoolean(false)

    init {
        name = "Tailscale-UDP"
        // The cleanup loop starts at construction and runs until disconnect cancels the scope.
        startCleanupTimer()
    }

    /**
     * Matches internalWrite, which reports any toHost that is not an IPv4 or IPv6 literal as
     * unsent.
     */
    override val requiresIPDestination: Boolean get() = true

    /**
     * Reserves the accounted size from accountedQueuedBytesForLength, not the raw length, first in
     * the shared UDP budget and then in the base adapter. If the second step fails, the first is
     * rolled back so the two counters stay in step.
     */
    override fun reserveUnsentRecordBytes(length: Int): Boolean {
        val queuedLength = memoryLimits.accountedQueuedBytesForLength(length)
        if (!memoryLimits.reserveUDPQueuedRecordBytes(queuedLength)) return false
        if (!super.reserveUnsentRecordBytes(queuedLength.toInt())) {
            memoryLimits.releaseUDPQueuedRecordBytes(queuedLength)
            return false
        }
        return true
    }

    /**
     * Must get the same length that was reserved, so both budgets drop by the same accounted
     * amount.
     */
    override fun releaseUnsentRecordBytes(length: Int) {
        val queuedLength = memoryLimits.accountedQueuedBytesForLength(length)
        super.releaseUnsentRecordBytes(queuedLength.toInt())
        memoryLimits.releaseUDPQueuedRecordBytes(queuedLength)
    }

    override fun maximumUnsentRecordCount(): Int = memoryLimits.udpUnsentRecordCount

    override fun maximumUnsentRecordBytes(): Long = memoryLimits.udpUnsentRecordBytes

    /**
     * Header check with no side effects. For IPv4 the low nibble times 4 gives the header length,
     * which must be at least 20, and the packet must also hold an 8-byte UDP header. Example: a
     * first byte of 0x45 means version 4 with a 20-byte header, so at least 28 bytes are needed.
     * For IPv6 the parser walks extension headers, and fragments are refused.
     */
    fun canReceivePacketFromTunnel(packet: ByteArray): Boolean {
        if (packet.isEmpty()) return false
        val firstByte = packet[0].toInt()
        val version = (firstByte and 0xFF) shr 4
        if (version == 4) {
            // Guarantees that byte 9, the protocol field, exists before it is read.
            if (packet.size < IPV4_HEADER_LENGTH) return false
            val ipHeaderLen = (firstByte and 0x0F) * 4
            return ipHeaderLen >= IPV4_HEADER_LENGTH &&
                packet.size >= ipHeaderLen + UDP_HEADER_LENGTH &&
                (packet[9].toInt() and 0xFF) == IP_PROTO_UDP
        }
        if (version == 6) {
            val packetInfo = KLIPv6PacketParser.parse(packet) ?: return false
            return !packetInfo.isFragment &&
                packetInfo.transportProtocol == IP_PROTO_UDP &&
                packetInfo.transportOffset + UDP_HEADER_LENGTH <= packetInfo.packetEnd
        }
        return false
    }

    /**
     * Returns false when the header check fails or the inbound byte budget is full. True only
     * means the packet was taken, not that a session matched it.
     */
    fun receivePacketFromTunnel(packet: ByteArray, peerNodeKeyHex: String?): Boolean {
        if (!canReceivePacketFromTunnel(packet)) return false
        val queuedLength = memoryLimits.accountedQueuedBytesForLength(packet.size)
        // The budget is held only while the packet is handled synchronously, and finally releases
        // it even if the delegate throws.
        if (!memoryLimits.reserveInboundPacketBytes(queuedLength)) return false
        try {
            receivePacketOnQueue(packet, peerNodeKeyHex)
        } finally {
            memoryLimits.releaseInboundPacketBytes(queuedLength)
        }
        return true
    }

    /**
     * Null resets to default options; a write already running keeps the snapshot it read.
     */
    fun updateRouteOptions(routeOptions: KLTailscaleRouteOptions?) {
        this.routeOptions = routeOptions ?: KLTailscaleRouteOptions()
    }

    /**
     * Each normal return path reports the tag exactly once. The steps run in order: host check,
     * destination, peer, nodeKey, source address, session, packet build, MTU check, DERP pin, and
     * write.
     */
    override fun internalWrite(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int,
    ) {
        if (disconnected.get()) {
            reportUnsentTag(tag)
            return
        }

        val dispatchRouteOptions = routeOptions
        // Parsing through InetAddress turns different spellings of an address into one form, so
        // they share a session key. For example, Java formats "::1" as "0:0:0:0:0:0:0:1".
        val canonicalHost = canonicalIPLiteral(toHost)
        val targetIsIPv6 = KLUtils.isIPv6(canonicalHost)
        if (!KLUtils.isIPv4(canonicalHost) && !targetIsIPv6) {
            reportUnsentTag(tag)
            return
        }

        // MagicDNS may map the literal to another address; otherwise the literal is returned as it
        // is.
        val destination = resolveDestination(canonicalHost, targetIsIPv6)
        if (destination == null) {
            reportUnsentTag(tag)
            return
        }

        // Resolve the tailnet peer for this destination and snapshot its nodeKey.
        // Resolved again on every write.
        val selectedPeer = peerForDestination(destination, targetIsIPv6, dispatchRouteOptions)
        if (selectedPeer == null) {
            reportUnsentTag(tag)
            return
        }
        val peerNodeKeyHex = peerNodeKeyHexForPeer(selectedPeer)
        if (peerNodeKeyHex == null) {
            reportUnsentTag(tag)
            return
        }

        // Pick the tunnel address used as the UDP source: the peer's masquerade
        // address for this family if it has one, otherwise the configured or
        // netmap self address.
        var srcAddress = (if (targetIsIPv6) ipv6Address else ipv4Address)
            ?.takeIf { it.isNotBlank() }
            ?: localSelfAddress(targetIsIPv6)
        // A masquerade address for this family overrides both the configured address and the
        // netmap self address.
        engine.peerInfoForPeer(selectedPeer)?.let { peerInfo ->
            peerInfo.selfMasqAddressForFamily(targetIsIPv6)?.let { masq ->
                srcAddress = masq
            }
        }
        if (srcAddress == null) {
            reportUnsentTag(tag)
            return
        }
        // A parse failure is reported as unsent instead of being thrown to the caller.
        val srcAddrBytes = try {
            InetAddress.getByName(srcAddress).address
        } catch (_: Exception) {
            reportUnsentTag(tag)
            return
        }

        val dstAddrBytes = try {
            InetAddress.getByName(destination).address
        } catch (_: Exception) {
            reportUnsentTag(tag)
            return
        }

        // Prunes idle sessions before the lookup, so an expired flow gets a new session with fresh
        // accounting.
        cleanupExpiredSessions()

        val sessionKey = outboundKey(fromHost, fromPort, destination, toPort)
        // Lookup and creation share one lock, so two concurrent writes for the same flow cannot
        // both create a session. Because synchronized is inline, a return inside the block returns
        // from internalWrite.
        val session = synchronized(lock) {
            val existingSession = sessions[sessionKey]
            if (existingSession != null) {
                existingSession.lastActiveTime = System.currentTimeMillis()
                existingSession
            } else {
                // reserveSessionSlot runs under this lock and takes it again, which is allowed
                // because the lock is reentrant. It may evict the least recently active session.
                if (!reserveSessionSlot()) {
                    reportUnsentTag(tag)
                    return
                }
                // Tries to keep the client's own port as the tunnel source port.
                val localPort = allocateLocalPort(sessionKey, fromPort)
                if (localPort <= 0) {
                    // Gives back the slot reserved above, since no session will hold it.
                    memoryLimits.releaseUDPSession()
                    reportUnsentTag(tag)
                    return
                }
                val newSession = Session(
                    clientHost = fromHost,
                    clientPort = fromPort,
                    destinationHost = destination,
                    destinationPort = toPort,
                    isIPv6 = targetIsIPv6,
                    localPort = localPort,
                    peerNodeKeyHex = peerNodeKeyHex,
                )
                storeSession(newSession, sessionKey)
                newSession
            }
        }

        // The session's local port becomes the UDP source port; the client's toPort stays the
        // destination port.
        val packet = if (targetIsIPv6) {
            buildIPv6UDPPacket(data, srcAddrBytes, dstAddrBytes, session.localPort, toPort)
        } else {
            buildIPv4UDPPacket(data, srcAddrBytes, dstAddrBytes, session.localPort, toPort)
        }

        if (packet == null) {
            reportUnsentTag(tag)
            return
        }

        // An oversized packet is not fragmented. The client gets a packet-too-big notice carrying
        // the MTU. Example: with mtu 1280, a 1253-byte IPv4 payload gives 20 + 8 + 1253 = 1281
        // bytes and is refused.
        if (mtu > 0 && packet.size > mtu) {
            val logLevel = KLLogLevel.Warning
            // The message is built only when Warning is enabled for the file log and a log section
            // is active.
            if (logLevel.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Tailscale UDP packet exceeds MTU $mtu: ${packet.size} bytes"
                }, logLevel)
            }
            KLTUNManager.sendUDPPacketTooBig(
                fromHost,
                fromPort,
                toHost,
                toPort,
                mtu,
            )
            reportUnsentTag(tag)
            return
        }

        // Records this write's peer, even on an existing session, so inbound matching follows the
        // current peer.
        synchronized(lock) {
            session.peerNodeKeyHex = peerNodeKeyHex
        }

        // With forceDERP, pin the selected peer's nodeKey to DERP and move the
        // pin when the session's peer changes.
        if (dispatchRouteOptions.forceDERP && peerNodeKeyHex != session.pinnedPeerHex) {
            // Removing the previous pin first keeps at most one DERP pin per session;
            // releaseSessionPin removes the current pin when the session ends.
            session.pinnedPeerHex?.let {
                this.engine.removeDERPPinForPeerNodeKeyHex(it)
            }
            this.engine.addDERPPinForPeerNodeKeyHex(peerNodeKeyHex)
            session.pinnedPeerHex = peerNodeKeyHex
        }

        // The tag counts as sent only if the peer accepts the packet.
        val wrote = selectedPeer.writeIPPacket(packet)
        if (wrote) {
            reportSentTag(tag)
        } else {
            reportUnsentTag(tag)
        }
    }

    /**
     * Tries MagicDNS first. If there is no answer, names under the tailnet suffixes fail, literals
     * of the requested family pass through, and anything else goes to the system resolver.
     */
    private fun resolveDestination(host: String, isIPv6: Boolean): String? {
        val snapshot = engine.snapshot.get()
        if (snapshot != null) {
            snapshot.resolveMagicDNS(host)?.let { return it }
        }

        // These names never reach the system resolver when MagicDNS has no answer for them.
        if (host.endsWith(".ts.net") || host.endsWith(".ts.local")) {
            return null
        }

        if (isIPv6 && KLUtils.isIPv6(host)) return host
        if (!isIPv6 && KLUtils.isIPv4(host)) return host

        return try {
            InetAddress.getByName(host).hostAddress
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Expects canReceivePacketFromTunnel to have passed, so the header offsets read here lie
     * inside the packet. It finds the UDP offset, packet end and source address, checks the UDP
     * length, copies the payload, and refreshes the matching session.
     */
    private fun receivePacketOnQueue(packetData: ByteArray, peerNodeKeyHex: String?) {
        val firstByte = packetData[0].toInt()
        val version = (firstByte and 0xFF) shr 4

        val udpDataOffset: Int
        val packetEnd: Int
        val sourceHost: String

        when (version) {
            4 -> {
                udpDataOffset = (firstByte and 0x0F) * 4
                packetEnd = packetData.size
                // The IPv4 source address is at bytes 12 to 15.
                sourceHost = formatIPv4(packetData, 12)
            }

            6 -> {
                val packetInfo = KLIPv6PacketParser.parse(packetData)
                    ?: return
                if (packetInfo.isFragment || packetInfo.transportProtocol != IP_PROTO_UDP) return
                udpDataOffset = packetInfo.transportOffset
                packetEnd = packetInfo.packetEnd
                sourceHost = packetInfo.sourceAddress
            }

            else -> return
        }

        val sourcePort = read16(packetData, udpDataOffset)
        val destPort = read16(packetData, udpDataOffset + 2)
        val udpLength = read16(packetData, udpDataOffset + 4)

        // The UDP length must cover its own 8-byte header and fit before packetEnd. Example:
        // offset 20 and udpLength 30 in a 50-byte packet copy bytes 28 to 49, a 22-byte payload.
        if (udpLength < 8 || udpDataOffset + udpLength > packetEnd) return
        val udpPayload = packetData.copyOfRange(
            udpDataOffset + 8,
            udpDataOffset + udpLength,
        )

        // A packet with no matching session is dropped without any report.
        val session = findInboundSession(destPort, sourcePort, sourceHost, peerNodeKeyHex) ?: return
        synchronized(lock) {
            session.lastActiveTime = System.currentTimeMillis()
        }
        // This reverses the outbound flow: the remote endpoint becomes the source and the original
        // client endpoint becomes the destination.
        delegate.didReceive(
            udpPayload,
            sourceHost,
            sourcePort,
            session.clientHost,
            session.clientPort,
            this,
        )
    }

    override fun disconnect() {
        // Only the first call goes past this point; later calls return at once.
        if (!disconnected.compareAndSet(false, true)) return

        isReady = false
        engine.unregisterUDPAdapter(this)

        cleanupJob?.cancel()
        scope.cancel()

        // Counts the sessions under the lock, then returns one slot per cleared session after the
        // lock is released.
        val sessionCount = synchronized(lock) {
            val count = sessions.size
            for (session in sessions.values) {
                releaseSessionPin(session)
            }
            sessions.clear()
            sessionsByPort.clear()
            count
        }
        repeat(sessionCount) { memoryLimits.releaseUDPSession() }

        super.disconnect()
    }

    /**
     * Returns the preferred port if no session uses it. Otherwise it tries up to 128 random picks
     * in 49152 to 65535, then a linear scan of that range, and returns 0 if every port there is
     * taken. It runs under the lock from internalWrite, so the chosen port stays free until
     * storeSession records it.
     */
    private fun allocateLocalPort(sessionKey: String, preferredPort: Int): Int {
        if (preferredPort in 1..65_535 && sessionsByPort[preferredPort].isNullOrEmpty()) {
            return preferredPort
        }

        repeat(128) {
            // The upper bound is exclusive, so 65535 can be chosen.
            val candidate = Random.nextInt(49152, 65_536)
            if (sessionsByPort[candidate].isNullOrEmpty()) {
                return candidate
            }
        }

        for (candidate in 49152 until 65_536) {
            if (sessionsByPort[candidate].isNullOrEmpty()) {
                return candidate
            }
        }

        return 0
    }

    private fun startCleanupTimer() {
        cleanupJob = scope.launch {
            while (isActive) {
                delay(CLEANUP_INTERVAL_MS)
                cleanupExpiredSessions()
            }
        }
    }

    /**
     * Also runs on every write. For each session idle past the timeout, it clears the port index,
     * releases the DERP pin, removes the entry and returns the slot.
     */
    private fun cleanupExpiredSessions() {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val iterator = sessions.entries.iterator()
            while (iterator.hasNext()) {
                val (_, session) = iterator.next()
                if (now - session.lastActiveTime > SESSION_TIMEOUT_MS) {
                    removeFromPort(session)
                    releaseSessionPin(session)
                    iterator.remove()
                    memoryLimits.releaseUDPSession()
                }
            }
        }
    }

    /**
     * If the limits are full, evicts the least recently active session and tries once more.
     * Returns false if that second try fails, for example when there was nothing to evict.
     */
    private fun reserveSessionSlot(): Boolean {
        if (memoryLimits.reserveUDPSession()) return true

        val oldestSession = synchronized(lock) {
            sessions.entries.minByOrNull { it.value.lastActiveTime }
        }
        if (oldestSession != null) {
            // removeSession does not return the slot, so it is released here.
            removeSession(oldestSession.value, oldestSession.key)
            memoryLimits.releaseUDPSession()
        }
        return memoryLimits.reserveUDPSession()
    }

    /**
     * Returns null if either port is outside 1..65535 or the total length exceeds 65535.
     */
    private fun buildIPv4UDPPacket(
        udpPayload: ByteArray,
        srcAddr: ByteArray,
        dstAddr: ByteArray,
        srcPort: Int,
        dstPort: Int,
    ): ByteArray? {
        if (srcPort !in 1..65_535 || dstPort !in 1..65_535) return null

        val totalLength = IPV4_HEADER_LENGTH + UDP_HEADER_LENGTH + udpPayload.size
        if (totalLength > 65_535) return null

        val packet = ByteArray(totalLength)
        // Version 4 with a header length of 5 words (20 bytes), so no options.
        packet[0] = 0x45
        write16(packet, 2, totalLength)
        // Random identification field.
        write16(packet, 4, Random.nextInt(65_536))
        // Sets the Don't Fragment flag with a fragment offset of zero.
        write16(packet, 6, 0x4000)
        // TTL of 64.
        packet[8] = 64
        packet[9] = IP_PROTO_UDP.toByte()
        System.arraycopy(srcAddr, 0, packet, 12, 4)
        System.arraycopy(dstAddr, 0, packet, 16, 4)
        // Computed over the 20 header bytes while the checksum field is still zero.
        write16(packet, 10, checksum(packet, 0, IPV4_HEADER_LENGTH))

        val udpOffset = IPV4_HEADER_LENGTH
        val udpLength = UDP_HEADER_LENGTH + udpPayload.size
        write16(packet, udpOffset, srcPort)
        write16(packet, udpOffset + 2, dstPort)
        write16(packet, udpOffset + 4, udpLength)
        // The checksum field must be zero while the checksum is computed.
        write16(packet, udpOffset + 6, 0)
        System.arraycopy(udpPayload, 0, packet, udpOffset + 8, udpPayload.size)

        // IPv4 pseudo-header for the UDP checksum: source, destination, a zero byte, the protocol,
        // and the UDP length.
        val pseudoHeader = ByteArray(12)
        System.arraycopy(srcAddr, 0, pseudoHeader, 0, 4)
        System.arraycopy(dstAddr, 0, pseudoHeader, 4, 4)
        pseudoHeader[8] = 0
        pseudoHeader[9] = IP_PROTO_UDP.toByte()
        write16(pseudoHeader, 10, udpLength)

        val checksumInput = pseudoHeader + packet.copyOfRange(udpOffset, udpOffset + udpLength)
        // checksum never returns 0; a computed zero is written as 0xFFFF, since a zero UDP
        // checksum over IPv4 means no checksum.
        write16(packet, udpOffset + 6, checksum(checksumInput, 0, checksumInput.size))

        return packet
    }

    /**
     * The payload length field is 16 bits, so the UDP length is limited to 65535.
     */
    private fun buildIPv6UDPPacket(
        udpPayload: ByteArray,
        srcAddr: ByteArray,
        dstAddr: ByteArray,
        srcPort: Int,
        dstPort: Int,
    ): ByteArray? {
        if (srcPort !in 1..65_535 || dstPort !in 1..65_535) return null

        val udpLength = UDP_HEADER_LENGTH + udpPayload.size
        if (udpLength > 65_535) return null

        val packet = ByteArray(IPV6_HEADER_LENGTH + udpLength)
        // Version 6, with traffic class and flow label set to zero.
        packet[0] = 0x60
        // The payload length equals the UDP length because no extension headers are added.
        write16(packet, 4, udpLength)
        packet[6] = IP_PROTO_UDP.toByte()
        // Hop limit of 64.
        packet[7] = 64
        System.arraycopy(srcAddr, 0, packet, 8, 16)
        System.arraycopy(dstAddr, 0, packet, 24, 16)

        val udpOffset = IPV6_HEADER_LENGTH
        write16(packet, udpOffset, srcPort)
        write16(packet, udpOffset + 2, dstPort)
        write16(packet, udpOffset + 4, udpLength)
        write16(packet, udpOffset + 6, 0)
        System.arraycopy(udpPayload, 0, packet, udpOffset + 8, udpPayload.size)

        // IPv6 pseudo-header: 16-byte source, 16-byte destination, the UDP length as 32 bits,
        // three zero bytes, and the next-header value.
        val pseudoHeader = ByteArray(40)
        System.arraycopy(srcAddr, 0, pseudoHeader, 0, 16)
        System.arraycopy(dstAddr, 0, pseudoHeader, 16, 16)
        pseudoHeader[32] = (udpLength ushr 24).toByte()
        pseudoHeader[33] = (udpLength ushr 16).toByte()
        pseudoHeader[34] = (udpLength ushr 8).toByte()
        pseudoHeader[35] = udpLength.toByte()
        pseudoHeader[39] = IP_PROTO_UDP.toByte()

        val checksumInput = pseudoHeader + packet.copyOfRange(udpOffset, udpOffset + udpLength)
        write16(packet, udpOffset + 6, checksum(checksumInput, 0, checksumInput.size))

        return packet
    }

    /**
     * Computes the one's complement sum of big-endian 16-bit words, pads an odd trailing byte with
     * a zero low byte, folds carries, and inverts the result. Example: 0xFFFF + 0xFFFF = 0x1FFFE,
     * which folds to 0xFFFF; inverted this gives 0, so 0xFFFF is returned.
     */
    private fun checksum(data: ByteArray, start: Int, length: Int): Int {
        var sum = 0L
        var i = start
        val end = start + length
        while (i + 1 < end) {
            sum += ((data[i].toInt() and 0xFF) shl 8 or (data[i + 1].toInt() and 0xFF)).toLong()
            i += 2
        }
        if (i < end) {
            sum += ((data[i].toInt() and 0xFF) shl 8).toLong()
        }
        while (sum shr 16 > 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        val result = sum.inv().toInt() and 0xFFFF
        return if (result == 0) 0xFFFF else result
    }

    /**
     * Reads a big-endian unsigned 16-bit value from 0 to 65535.
     */
    private fun read16(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xFF) shl 8 or (data[offset + 1].toInt() and 0xFF)

    /**
     * Writes the low 16 bits of value in big-endian order.
     */
    private fun write16(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value shr 8 and 0xFF).toByte()
        data[offset + 1] = (value and 0xFF).toByte()
    }

    private fun formatIPv4(data: ByteArray, offset: Int): String =
        "${data[offset].toInt() and 0xFF}.${data[offset + 1].toInt() and 0xFF}" +
            ".${data[offset + 2].toInt() and 0xFF}.${data[offset + 3].toInt() and 0xFF}"

    /**
     * A value that is not a literal, or that fails to parse, is returned unchanged.
     */
    private fun canonicalIPLiteral(value: String): String {
        if (KLUtils.isIPv4(value) || KLUtils.isIPv6(value)) {
            try {
                InetAddress.getByName(value).hostAddress?.let { return it }
            } catch (_: Exception) {
            }
        }
        return value
    }

    /**
     * If the key already exists, the old session is removed from the port index before it is
     * replaced.
     */
    private fun storeSession(session: Session, key: String) {
        synchronized(lock) {
            sessions[key]?.let { removeFromPort(it) }
            sessions[key] = session
            sessionsByPort
                .getOrPut(session.localPort) { mutableListOf() }
                .add(session)
        }
    }

    private fun removeSession(session: Session, key: String) {
        synchronized(lock) {
            sessions.remove(key)
            removeFromPort(session)
        }
        releaseSessionPin(session)
    }

    /**
     * Every caller holds the lock. Removal compares the whole Session data class value.
     */
    private fun removeFromPort(session: Session) {
        val list = sessionsByPort[session.localPort] ?: return
        list.remove(session)
        if (list.isEmpty()) sessionsByPort.remove(session.localPort)
    }

    /**
     * Checks the port index first, then scans all sessions with the same criteria. The host is
     * compared as an exact string against the stored destination.
     */
    private fun findInboundSession(
        localPort: Int,
        remotePort: Int,
        remoteHost: String,
        peerNodeKeyHex: String?,
    ): Session? {
        return synchronized(lock) {
            sessionsByPort[localPort]?.firstOrNull {
                it.destinationPort == remotePort &&
                    it.destinationHost == remoteHost &&
                    matchesPeerHex(it, peerNodeKeyHex)
            }?.let { return it }

            sessions.values.firstOrNull {
                it.localPort == localPort &&
                    it.destinationPort == remotePort &&
                    it.destinationHost == remoteHost &&
                    matchesPeerHex(it, peerNodeKeyHex)
            }
        }
    }

    private fun localSelfAddress(isIPv6: Boolean): String? {
        val snapshot = engine.snapshot.get() ?: return null
        return snapshot.selfAddresses.firstNotNullOfOrNull { address ->
            val bare = address.substringBefore('/')
            if (KLUtils.isIPv4(bare) != isIPv6) bare else null
        }
    }

    /**
     * A missing key on either side matches any peer; otherwise the hex strings are compared
     * ignoring case.
     */
    private fun matchesPeerHex(session: Session, peerNodeKeyHex: String?): Boolean {
        val stored = session.peerNodeKeyHex
        if (stored.isNullOrEmpty() || peerNodeKeyHex.isNullOrEmpty()) return true
        return stored.equals(peerNodeKeyHex, ignoreCase = true)
    }

    private fun peerForDestination(
        host: String,
        isIPv6: Boolean,
        routeOptions: KLTailscaleRouteOptions,
    ): KLTailscalePeerLike? =
        if (isIPv6) {
            engine.peerForDestinationIP6(host, routeOptions)
        } else {
            engine.peerForDestinationIP4(host, routeOptions)
        }

    private fun peerNodeKeyHexForPeer(peer: KLTailscalePeerLike): String? =
        engine.nodeKeyHexForPeer(peer)

    /**
     * Clears the field after unpinning, so a second call does nothing.
     */
    private fun releaseSessionPin(session: Session) {
        session.pinnedPeerHex?.let {
            engine.removeDERPPinForPeerNodeKeyHex(it)
            session.pinnedPeerHex = null
        }
    }

    /**
     * Tags of zero or less are never reported.
     */
    private fun reportSentTag(tag: Int) {
        if (tag > 0) delegate.didSendUDPTag(tag)
    }

    private fun reportUnsentTag(tag: Int) {
        if (tag > 0) delegate.didNotSendUDPTag(tag)
    }

    private fun outboundKey(
        clientHost: String,
        clientPort: Int,
        destinationHost: String,
        destinationPort: Int,
    ): String = "$clientHost:$clientPort-$destinationHost:$destinationPort"

    internal fun routeOptionsSnapshotForTesting(): KLTailscaleRouteOptions = routeOptions
}
