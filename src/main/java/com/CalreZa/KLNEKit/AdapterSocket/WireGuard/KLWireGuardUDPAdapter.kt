/*
 * Carries app UDP datagrams through a WireGuard tunnel and routes the replies back to the app flow
 * that caused them. An outbound write checks the peer's allowed destinations and normalises the
 * addresses. It then finds or creates a session keyed by client and destination endpoints, gives
 * the session a source port, builds an IPv4 or IPv6 UDP packet and writes it to the tunnel.
 * Inbound packets are checked, copied, parsed on a coroutine and matched to a session through the
 * port index. The sessions map and the port index change together, and each stored session holds
 * one reserved slot in the shared memory limits.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleMemoryLimits
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Replies reach this adapter only through receivePacketFromTunnel; nothing here reads from the
 * tunnel on its own.
 */
class KLWireGuardUDPAdapter(
    private val tunnel: KLWireGuardPacketTunnel,
    private val ipv4Address: String?,
    private val ipv6Address: String?,
    requestedMtu: Int = DEFAULT_MTU,
    /**
     * The peer's cryptokey routing table (the `allowed-ips` set). Destinations
     * it doesn't carry are rejected locally instead of being encapsulated.
     */
    private val allowedDestinations: KLWireGuardAllowedDestinations =
        KLWireGuardAllowedDestinations.compile(null),
) : KLBaseUDPAdapter() {
    /**
     * Shared limits that cap the tunnel MTU and the number of UDP sessions this adapter may hold
     * at once.
     */
    private val memoryLimits = KLTailscaleMemoryLimits.current
    /**
     * A non-positive request falls back to 1420, then the shared cap wins; for example, a request
     * of 0 with a cap of 1280 gives 1280.
     */
    private val mtu = minOf(if (requestedMtu > 0) requestedMtu else DEFAULT_MTU, memoryLimits.maximumTunnelMTU)
    /**
     * Keyed by outboundKey; every entry here was paid for with one reserveUDPSession call, which
     * must be released when the entry leaves.
     */
    private val sessions = ConcurrentHashMap<String, WGUdpSession>()
    /**
     * Index from WireGuard source port to sessions, used by findSession and
     * allocateWireGuardSourcePort; its lists are CopyOnWriteArrayList, so iterating one while
     * another thread edits it does not throw ConcurrentModificationException.
     */
    private val sessionsByLocalPort = ConcurrentHashMap<Int, MutableList<WGUdpSession>>()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the cleanup timer or other
     * inbound work.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var cleanupJob: Job? = null

    /**
     * The adapter reports ready at once; the tunnel itself is only started on the first write.
     */
    init {
        name = "WireGuard-UDP"
        isReady = true
        startCleanupTimer()
    }

    /**
     * Cancelling the scope stops the timer, and inbound packets launched afterwards do not run
     * their body.
     */
    override fun disconnect() {
        cleanupJob?.cancel()
        scope.cancel()
        val count = sessions.size
        sessions.clear()
        sessionsByLocalPort.clear()
        // One release per dropped session keeps the shared session count balanced with what was
        // reserved.
        repeat(count) { memoryLimits.releaseUDPSession() }
        super.disconnect()
    }

    /**
     * Every exit path reports the tag, either as sent or unsent, so the delegate always hears back
     * for a positive tag.
     */
    override fun internalWrite(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int,
    ) {
        if (!allowedDestinations.carries(toHost)) {
            // Peers drop traffic addressed outside their allowed-ips, so reject
            // it here instead of encapsulating it.
            val level = KLLogLevel.Warning
            // The message lambda is only built when warning-level file logging is on and at least
            // one log section is enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "WireGuard peer does not carry " +
                        "${KLLogManager.redactedString(toHost, 64)} " +
                        "(allowed-ips); the datagram was dropped"
                }, level)
            }
            reportUnsentTag(tag)
            return
        }
        // Only IP literals are rewritten; for example "2001:DB8::1" becomes
        // "2001:db8:0:0:0:0:0:1", while a hostname passes through unchanged and is rejected just
        // below.
        val canonicalDestination = canonicalHost(toHost)
        val payload = data
        val isIPv6 = isIPv6Address(canonicalDestination)
        if (!isIPv4Address(canonicalDestination) && !isIPv6) {
            reportUnsentTag(tag)
            return
        }
        // The source address follows the destination's family, so an IPv6 destination with no
        // ipv6Address configured ends as unsent.
        val sourceAddressString = canonicalIPString(if (isIPv6) ipv6Address else ipv4Address, isIPv6)
        if (sourceAddressString == null) {
            reportUnsentTag(tag)
            return
        }
        val destinationHost = canonicalIPString(canonicalDestination, isIPv6)
        if (destinationHost == null) {
            reportUnsentTag(tag)
            return
        }
        // Both strings are IP literals by now, so getByName parses them rather than doing a DNS
        // lookup.
        val sourceAddress = try {
            InetAddress.getByName(sourceAddressString).address
        } catch (_: Exception) {
            reportUnsentTag(tag)
            return
        }
        val destinationAddress = try {
            InetAddress.getByName(destinationHost).address
        } catch (_: Exception) {
            reportUnsentTag(tag)
            return
        }
        // Expiring sessions before reserving a slot lets stale sessions free capacity even between
        // timer ticks.
        cleanupExpiredSessions()
        val sessionKey = outboundKey(fromHost, fromPort, destinationHost, toPort)
        var session = sessions[sessionKey]
        if (session == null) {
            // The slot is reserved before the port is chosen, so a failed port choice must release
            // it again, as the next branch does.
            if (!reserveSessionSlot()) {
                reportUnsentTag(tag)
                return
            }
            val wireGuardSourcePort = allocateWireGuardSourcePort(sessionKey, fromPort)
            if (wireGuardSourcePort <= 0) {
                memoryLimits.releaseUDPSession()
                reportUnsentTag(tag)
                return
            }
            session = WGUdpSession(
                clientHost = fromHost,
                clientPort = fromPort,
                destinationHost = destinationHost,
                destinationPort = toPort,
                wireGuardSourcePort = wireGuardSourcePort,
                isIPv6 = isIPv6,
            )
            storeSession(session, sessionKey)
        } else {
            // Refreshing the timestamp on each write keeps busy flows from expiring.
            session.lastActiveTime = System.currentTimeMillis()
        }
        val packet = if (isIPv6) {
            buildIPv6UDPPacket(
                payload,
                sourceAddress,
                destinationAddress,
                session.wireGuardSourcePort,
                toPort,
            )
        } else {
            buildIPv4UDPPacket(
                payload,
                sourceAddress,
                destinationAddress,
                session.wireGuardSourcePort,
                toPort,
            )
        }
        // Null when a port is outside 1..65535 (for example a client port of 0) or the UDP length
        // would overflow 16 bits.
        if (packet == null) {
            reportUnsentTag(tag)
            return
        }
        // Oversized datagrams are rejected with a packet-too-big notice so the
        // app can lower its path MTU.
        if (mtu > 0 && packet.size > mtu) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "WireGuard UDP packet exceeds MTU ${packet.size}: $mtu bytes"
                }, level)
            }
            // For example, an IPv4 payload of 1400 bytes gives 20 + 8 + 1400 = 1428, which is over
            // the default 1420. The notice uses the caller's original fromHost and toHost, not the
            // canonical forms.
            KLTUNManager.sendUDPPacketTooBig(fromHost, fromPort, toHost, toPort, mtu)
            reportUnsentTag(tag)
            return
        }
        // The tunnel is started on demand; if starting leaves it stopped, the datagram is reported
        // unsent.
        if (!tunnel.isRunning()) tunnel.start()
        if (!tunnel.isRunning()) {
            reportUnsentTag(tag)
            return
        }
        try {
            tunnel.writePacket(packet)
        } catch (_: Exception) {
            reportUnsentTag(tag)
            return
        }
        reportSentTag(tag)
    }

    /**
     * internalWrite rejects anything that is not an IPv4 or IPv6 literal, so callers must resolve
     * hostnames first.
     */
    override val requiresIPDestination: Boolean
        get() = true

    /**
     * Structural check only: it confirms a UDP header lies within the packet, and does not look
     * for a matching session. For example, a first byte of 0x45 means version 4 with a 5 × 4 = 20
     * byte header.
     */
    fun canReceivePacketFromTunnel(packet: ByteArray): Boolean {
        if (packet.isEmpty()) return false
        val version = (packet[0].toInt() and 0xff) shr 4
        if (version == 4) {
            if (packet.size < 20) return false
            val headerLength = (packet[0].toInt() and 0x0f) * 4
            // Requiring headerLength + 8 bytes keeps the later port and length reads in bounds.
            if (headerLength < 20 || packet.size < headerLength + UDP_HEADER_LENGTH) return false
            if ((packet[9].toInt() and 0xff) != IP_PROTO_UDP) return false
            return true
        }
        if (version == 6) {
            // The parser supplies the transport offset past any extension headers; fragments are
            // dropped because no reassembly happens here.
            val parsed = KLIPv6PacketParser.parse(packet) ?: return false
            if (parsed.isFragment) return false
            if (parsed.transportProtocol != IP_PROTO_UDP) return false
            if (parsed.transportOffset + UDP_HEADER_LENGTH > parsed.packetEnd) return false
            return true
        }
        return false
    }

    /**
     * Returns at once; parsing and delivery happen on a coroutine of the Default dispatcher, off
     * the caller's thread.
     */
    fun receivePacketFromTunnel(packet: ByteArray) {
        if (!canReceivePacketFromTunnel(packet)) return
        // The copy is taken before launching, so the caller may reuse its buffer without changing
        // the queued packet.
        val captured = packet.copyOf()
        scope.launch { receivePacketFromTunnelOnQueue(captured) }
    }

    /**
     * Repeats the bounds checks because this runs later on its own copy, then delivers the payload
     * only if a session claims the packet.
     */
    private fun receivePacketFromTunnelOnQueue(packet: ByteArray) {
        val version = (packet[0].toInt() and 0xff) shr 4
        if (version == 4) {
            val headerLength = (packet[0].toInt() and 0x0f) * 4
            if (packet.size < headerLength + UDP_HEADER_LENGTH) return
            val sourceHost = formatIPv4(packet, 12)
            val destinationHost = formatIPv4(packet, 16)
            val sourcePort = read16(packet, headerLength)
            val destinationPort = read16(packet, headerLength + 2)
            val length = read16(packet, headerLength + 4)
            // The UDP length field, not the IP size, bounds the payload: with a 20-byte header and
            // length 12, payload is bytes 28..31, and any trailing bytes are ignored.
            if (length < UDP_HEADER_LENGTH || packet.size < headerLength + length) return
            val payload = packet.copyOfRange(headerLength + UDP_HEADER_LENGTH, headerLength + length)
            // A reply comes from the session's destination and is addressed to the session's
            // WireGuard port, so those two fields are used for matching; packets with no match are
            // silently dropped.
            val session = findSession(sourceHost, sourcePort, destinationHost, destinationPort, false)
            if (session != null) {
                session.lastActiveTime = System.currentTimeMillis()
                // The delegate sees the remote endpoint as sender and the original client host and
                // port as receiver, undoing the port rewrite.
                delegate.didReceive(payload, sourceHost, sourcePort, session.clientHost, session.clientPort, this)
            }
        } else if (version == 6) {
            val parsed = KLIPv6PacketParser.parse(packet) ?: return
            if (parsed.isFragment || parsed.transportProtocol != IP_PROTO_UDP ||
                parsed.transportOffset + UDP_HEADER_LENGTH > parsed.packetEnd
            ) return
            val transportOffset = parsed.transportOffset
            val sourceHost = parsed.sourceAddress
            val destinationHost = parsed.destinationAddress
            val sourcePort = read16(packet, transportOffset)
            val destinationPort = read16(packet, transportOffset + 2)
            val length = read16(packet, transportOffset + 4)
            // Same bound as IPv4, but measured against parsed.packetEnd instead of the array size.
            if (length < UDP_HEADER_LENGTH || parsed.packetEnd < transportOffset + length) return
            val payload = packet.copyOfRange(transportOffset + UDP_HEADER_LENGTH, transportOffset + length)
            val session = findSession(sourceHost, sourcePort, destinationHost, destinationPort, true)
            if (session != null) {
                session.lastActiveTime = System.currentTimeMillis()
                delegate.didReceive(payload, sourceHost, sourcePort, session.clientHost, session.clientPort, this)
            }
        }
    }

    /**
     * Looks first in the port index, then scans every session with the same tests plus a port
     * comparison; the first match wins.
     */
    private fun findSession(
        sourceHost: String,
        sourcePort: Int,
        localAddress: String,
        wireGuardPort: Int,
        isIPv6: Boolean,
    ): WGUdpSession? {
        // Both sides pass through canonicalIPString, so differing text forms of the same address
        // still compare equal.
        val canonicalSourceHost = canonicalIPString(sourceHost, isIPv6)
        val candidates = sessionsByLocalPort[wireGuardPort] ?: emptyList()
        for (candidate in candidates) {
            if (candidate.isIPv6 != isIPv6) continue
            if (candidate.destinationPort != sourcePort) continue
            if (candidate.destinationHost != canonicalSourceHost) continue
            return candidate
        }
        for (candidate in sessions.values) {
            if (candidate.isIPv6 != isIPv6) continue
            if (candidate.wireGuardSourcePort != wireGuardPort) continue
            if (candidate.destinationPort != sourcePort) continue
            if (candidate.destinationHost != canonicalSourceHost) continue
            return candidate
        }
        return null
    }

    /**
     * Returns an existing session's port, else the client's own port if no session holds it, else
     * a free port in 49152..65535, else 0.
     */
    private fun allocateWireGuardSourcePort(sessionKey: String, preferredPort: Int): Int {
        val existing = sessions[sessionKey]
        if (existing != null) return existing.wireGuardSourcePort
        // For example, a client using port 5353 keeps 5353 as its WireGuard source port unless
        // another session already owns 5353.
        if (preferredPort in 1..65535) {
            val conflicts = sessionsByLocalPort[preferredPort]
            if (conflicts == null || conflicts.isEmpty()) return preferredPort
        }
        // Random.nextInt excludes its upper bound, so candidates cover 49152..65535 inclusive.
        repeat(128) {
            val candidate = Random.nextInt(49152, 65536)
            val conflicts = sessionsByLocalPort[candidate]
            if (conflicts == null || conflicts.isEmpty()) return candidate
        }
        // Deterministic scan of all 16384 ports in that range; 0 comes back only when every one is
        // taken, which the caller treats as failure.
        for (candidate in 49152..65535) {
            val conflicts = sessionsByLocalPort[candidate]
            if (conflicts == null || conflicts.isEmpty()) return candidate
        }
        return 0
    }

    /**
     * compute is atomic per key in ConcurrentHashMap, so concurrent stores on one port cannot lose
     * a list entry.
     */
    private fun storeSession(session: WGUdpSession, sessionKey: String) {
        sessions[sessionKey]?.let { removeSessionFromPort(it) }
        session.lastActiveTime = System.currentTimeMillis()
        sessions[sessionKey] = session
        val port = session.wireGuardSourcePort
        sessionsByLocalPort.compute(port) { _, list -> (list ?: CopyOnWriteArrayList()).apply { add(session) } }
    }

    /**
     * Removal uses the data class's equals; returning null from computeIfPresent drops the mapping
     * once the list is empty.
     */
    private fun removeSessionFromPort(session: WGUdpSession) {
        sessionsByLocalPort.computeIfPresent(session.wireGuardSourcePort) { _, list ->
            list.remove(session)
            if (list.isEmpty()) null else list
        }
    }

    /**
     * A tag of 0 or below means the caller asked for no send notification.
     */
    private fun reportSentTag(tag: Int) {
        if (tag > 0) delegate.didSendUDPTag(tag)
    }

    private fun reportUnsentTag(tag: Int) {
        if (tag > 0) delegate.didNotSendUDPTag(tag)
    }

    /**
     * When the shared limit is full, the session with the oldest lastActiveTime is evicted and its
     * slot released, then reservation is tried once more; an empty map gives false.
     */
    private fun reserveSessionSlot(): Boolean {
        if (memoryLimits.reserveUDPSession()) return true
        // Evict the least recently active session to make room.
        val oldest = sessions.values.minByOrNull { it.lastActiveTime } ?: return false
        // Identity comparison finds the exact object; if another thread removed it first, nothing
        // is released and the final reserve decides.
        val key = sessions.entries.firstOrNull { it.value === oldest }?.key
        if (key != null) {
            removeSessionFromPort(oldest)
            sessions.remove(key)
            memoryLimits.releaseUDPSession()
        }
        return memoryLimits.reserveUDPSession()
    }

    /**
     * Expiry runs every 30 seconds for as long as the scope is active.
     */
    private fun startCleanupTimer() {
        cleanupJob = scope.launch {
            while (isActive) {
                delay(30_000L)
                cleanupExpiredSessions()
            }
        }
    }

    /**
     * Sessions idle longer than 10 minutes are dropped: one last active at t is removed by any
     * sweep after t + 600000 ms. The iterator's remove is supported by ConcurrentHashMap entry
     * views.
     */
    private fun cleanupExpiredSessions() {
        val now = System.currentTimeMillis()
        val iterator = sessions.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val session = entry.value
            if (now - session.lastActiveTime > SESSION_TIMEOUT_MS) {
                removeSessionFromPort(session)
                iterator.remove()
                memoryLimits.releaseUDPSession()
            }
        }
    }

    private fun outboundKey(clientHost: String, clientPort: Int, destinationHost: String, destinationPort: Int): String {
        return "$clientHost:$clientPort-$destinationHost:$destinationPort"
    }

    /**
     * Returns non-literals unchanged so internalWrite can reject them after the family test.
     */
    private fun canonicalHost(destinationHost: String): String {
        if (!KLUtils.isIPv4(destinationHost) && !KLUtils.isIPv6(destinationHost)) return destinationHost
        return runCatching { InetAddress.getByName(destinationHost).hostAddress }
            .getOrDefault(destinationHost)
    }

    /**
     * Returns null for null or empty input and the input itself when it cannot be parsed; every
     * other result is InetAddress's text form.
     */
    private fun canonicalIPString(address: String?, isIPv6: Boolean): String? {
        if (address.isNullOrEmpty()) return null
        return try {
            val inet = InetAddress.getByName(address)
            if (inet is Inet6Address) {
                val bytes = inet.address
                if (bytes.size == 16) {
                    var allZero = true
                    for (i in 0 until 10) {
                        if (bytes[i] != 0.toByte()) {
                            allZero = false
                            break
                        }
                    }
                    // IPv4-mapped IPv6 addresses are reported in dotted form.
                    if (allZero && bytes[10] == 0xFF.toByte() && bytes[11] == 0xFF.toByte()) {
                        "${bytes[12].toInt() and 0xff}.${bytes[13].toInt() and 0xff}.${bytes[14].toInt() and 0xff}.${bytes[15].toInt() and 0xff}"
                    } else {
                        inet.hostAddress
                    }
                } else {
                    inet.hostAddress
                }
            } else {
                inet.hostAddress
            }
        } catch (_: Exception) {
            address
        }
    }

    /**
     * A data class, so equality compares every field including lastActiveTime;
     * removeSessionFromPort relies on that equality, while reserveSessionSlot matches by identity.
     */
    data class WGUdpSession(
        val clientHost: String,
        val clientPort: Int,
        val destinationHost: String,
        val destinationPort: Int,
        val isIPv6: Boolean,
        var wireGuardSourcePort: Int,
        var lastActiveTime: Long = System.currentTimeMillis(),
    )

    companion object {
        /**
         * Used when the requested MTU is 0 or negative, before the shared cap is applied.
         */
        private const val DEFAULT_MTU = 1420
        private const val IPV4_HEADER_LENGTH = 20
        private const val IPV6_HEADER_LENGTH = 40
        private const val UDP_HEADER_LENGTH = 8
        private const val IP_PROTO_UDP = 17
        /**
         * Ten minutes of inactivity before a session expires.
         */
        private const val SESSION_TIMEOUT_MS = 600_000L

        /**
         * Resolves the text addresses and returns null if either fails, then defers to the
         * byte-array builder.
         */
        private fun buildIPv4UDPPacket(
            payload: ByteArray,
            sourceHost: String,
            destinationHost: String,
            sourcePort: Int,
            destinationPort: Int,
        ): ByteArray? {
            val sourceAddress = try {
                InetAddress.getByName(sourceHost).address
            } catch (_: Exception) {
                return null
            }
            val destinationAddress = try {
                InetAddress.getByName(destinationHost).address
            } catch (_: Exception) {
                return null
            }
            return buildIPv4UDPPacket(payload, sourceAddress, destinationAddress, sourcePort, destinationPort)
        }

        /**
         * Builds a 20-byte IPv4 header with no options, then the UDP header and payload, and fills
         * both checksums.
         */
        private fun buildIPv4UDPPacket(
            payload: ByteArray,
            sourceAddress: ByteArray,
            destinationAddress: ByteArray,
            sourcePort: Int,
            destinationPort: Int,
        ): ByteArray? {
            if (sourcePort !in 1..65535 || destinationPort !in 1..65535) return null
            val totalLength = IPV4_HEADER_LENGTH + UDP_HEADER_LENGTH + payload.size
            // The IPv4 total length field is 16 bits, so packets over 65535 bytes are refused.
            if (totalLength > 0xFFFF) return null
            val packet = ByteArray(totalLength)
            // 0x45 is version 4 with a 5-word header; 0x4000 below sets Don't Fragment, and the
            // identification is random.
            packet[0] = 0x45
            packet[1] = 0
            write16(packet, 2, totalLength)
            write16(packet, 4, Random.nextInt(0x10000))
            write16(packet, 6, 0x4000)
            packet[8] = 64
            packet[9] = IP_PROTO_UDP.toByte()
            System.arraycopy(sourceAddress, 0, packet, 12, 4)
            System.arraycopy(destinationAddress, 0, packet, 16, 4)
            // The header checksum is taken while bytes 10 and 11 are still zero and covers only
            // the 20 header bytes.
            write16(packet, 10, checksum(packet, 0, IPV4_HEADER_LENGTH))
            val udpOffset = IPV4_HEADER_LENGTH
            write16(packet, udpOffset, sourcePort)
            write16(packet, udpOffset + 2, destinationPort)
            val udpLength = UDP_HEADER_LENGTH + payload.size
            write16(packet, udpOffset + 4, udpLength)
            // The checksum field must be zero while the UDP checksum is computed over it.
            write16(packet, udpOffset + 6, 0)
            System.arraycopy(payload, 0, packet, udpOffset + UDP_HEADER_LENGTH, payload.size)
            // The 12-byte pseudo-header holds source, destination, a zero byte, protocol 17 and
            // the UDP length.
            val pseudo = ByteArray(12)
            System.arraycopy(sourceAddress, 0, pseudo, 0, 4)
            System.arraycopy(destinationAddress, 0, pseudo, 4, 4)
            pseudo[8] = 0
            pseudo[9] = IP_PROTO_UDP.toByte()
            write16(pseudo, 10, udpLength)
            val checksumData = pseudo + packet.copyOfRange(IPV4_HEADER_LENGTH, totalLength)
            write16(packet, udpOffset + 6, checksum(checksumData, 0, checksumData.size))
            return packet
        }

        /**
         * Same as the IPv4 text overload: null if either address fails to resolve.
         */
        private fun buildIPv6UDPPacket(
            payload: ByteArray,
            sourceHost: String,
            destinationHost: String,
            sourcePort: Int,
            destinationPort: Int,
        ): ByteArray? {
            val sourceAddress = try {
                InetAddress.getByName(sourceHost).address
            } catch (_: Exception) {
                return null
            }
            val destinationAddress = try {
                InetAddress.getByName(destinationHost).address
            } catch (_: Exception) {
                return null
            }
            return buildIPv6UDPPacket(payload, sourceAddress, destinationAddress, sourcePort, destinationPort)
        }

        /**
         * Builds a fixed 40-byte IPv6 header with no extension headers, then the UDP datagram with
         * its checksum.
         */
        private fun buildIPv6UDPPacket(
            payload: ByteArray,
            sourceAddress: ByteArray,
            destinationAddress: ByteArray,
            sourcePort: Int,
            destinationPort: Int,
        ): ByteArray? {
            if (sourcePort !in 1..65535 || destinationPort !in 1..65535) return null
            val udpLength = UDP_HEADER_LENGTH + payload.size
            // The IPv6 payload length field is 16 bits, so the UDP length must fit in it.
            if (udpLength > 0xFFFF) return null
            val totalLength = IPV6_HEADER_LENGTH + udpLength
            val packet = ByteArray(totalLength)
            // 0x60 sets version 6; traffic class and flow label stay zero from the fresh array.
            packet[0] = 0x60
            write16(packet, 4, udpLength)
            packet[6] = IP_PROTO_UDP.toByte()
            packet[7] = 64
            System.arraycopy(sourceAddress, 0, packet, 8, 16)
            System.arraycopy(destinationAddress, 0, packet, 24, 16)
            val udpOffset = IPV6_HEADER_LENGTH
            write16(packet, udpOffset, sourcePort)
            write16(packet, udpOffset + 2, destinationPort)
            write16(packet, udpOffset + 4, udpLength)
            write16(packet, udpOffset + 6, 0)
            System.arraycopy(payload, 0, packet, udpOffset + UDP_HEADER_LENGTH, payload.size)
            // The 40-byte pseudo-header holds source, destination, a 32-bit UDP length, three zero
            // bytes and next header 17.
            val pseudo = ByteArray(40)
            System.arraycopy(sourceAddress, 0, pseudo, 0, 16)
            System.arraycopy(destinationAddress, 0, pseudo, 16, 16)
            pseudo[32] = ((udpLength ushr 24) and 0xff).toByte()
            pseudo[33] = ((udpLength ushr 16) and 0xff).toByte()
            pseudo[34] = ((udpLength ushr 8) and 0xff).toByte()
            pseudo[35] = (udpLength and 0xff).toByte()
            pseudo[39] = IP_PROTO_UDP.toByte()
            val checksumData = pseudo + packet.copyOfRange(IPV6_HEADER_LENGTH, totalLength)
            write16(packet, udpOffset + 6, checksum(checksumData, 0, checksumData.size))
            return packet
        }

        private fun formatIPv4(bytes: ByteArray, offset: Int): String {
            val p1 = bytes[offset].toInt() and 0xff
            val p2 = bytes[offset + 1].toInt() and 0xff
            val p3 = bytes[offset + 2].toInt() and 0xff
            val p4 = bytes[offset + 3].toInt() and 0xff
            return "$p1.$p2.$p3.$p4"
        }

        private fun isIPv4Address(value: String): Boolean = KLUtils.isIPv4(value)
        private fun isIPv6Address(value: String): Boolean = KLUtils.isIPv6(value)

        /**
         * Ones' complement sum of big-endian 16-bit words, folded and inverted. For example, a sum
         * of 0x1FFFE folds to 0xFFFF and inverts to 0, which is returned as 0xFFFF.
         */
        private fun checksum(data: ByteArray, offset: Int, length: Int): Int {
            var sum = 0L
            var i = offset
            val end = offset + length
            while (i + 1 < end) {
                val word = ((data[i].toInt() and 0xff) shl 8) or (data[i + 1].toInt() and 0xff)
                sum += word.toLong()
                i += 2
            }
            // An odd trailing byte is counted as the high byte of a word whose low byte is zero.
            if (i < end) {
                sum += ((data[i].toInt() and 0xff) shl 8).toLong()
            }
            while (sum shr 16 > 0) {
                sum = (sum and 0xFFFF) + (sum shr 16)
            }
            val value = (sum.inv() and 0xFFFF).toInt()
            // A zero UDP checksum would read as no checksum, so zero is sent as its ones'
            // complement equal 0xFFFF.
            return if (value == 0) 0xFFFF else value
        }

        /**
         * Big-endian 16-bit read, matching network byte order.
         */
        private fun read16(data: ByteArray, offset: Int): Int {
            return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
        }

        /**
         * Writes the low 16 bits of value in big-endian order; higher bits are discarded.
         */
        private fun write16(data: ByteArray, offset: Int, value: Int) {
            data[offset] = ((value ushr 8) and 0xff).toByte()
            data[offset + 1] = (value and 0xff).toByte()
        }
    }
}
