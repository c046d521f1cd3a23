/*
 * Turns raw IP packets from a TUN device into TCP sessions held in the shared
 * KLTUNTCPSessionRegistry. inputPacket parses IPv4 or IPv6 and drops broken, fragmented or non-TCP
 * packets with a warning. handleTcpSegment then finds or creates a session by its address and port
 * four-tuple, feeds it the TCP header, and sends every packet the session returns through
 * packetWriter. Only a pure SYN can open a new session, and a fake DNS address is swapped for its
 * domain. stop clears the registry, and timerTick does nothing.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.TUN.KLTunProxySocket
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4PacketParser
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.TUN.Packet.KLTCPHeader
import com.CalreZa.KLNEKit.TUN.Packet.KLTCPHeaderParser
import java.net.UnknownHostException

/**
 * packetWriter gets each reply packet with the family of the packet that caused it. opener is
 * called again for every segment, and a null result drops that segment.
 */
class KLTUNKotlinTCPBackend(
    private val packetWriter: (ByteArray, Int) -> Unit,
    private val opener: () -> ((KLTUNTCPSocketContext) -> KLTunProxySocket?)? =
        { KLTUNTCPBootstrap::open },
) : KLTUNTCPBackend {

    @Throws(UnknownHostException::class)
    override fun inputPacket(packet: ByteArray, family: Int): Boolean {
        // Any family other than 2 or 30 returns false without a log line.
        val parsed = when (family) {
            // IPv4 address family
            2 -> {
                val ipv4 = KLIPv4PacketParser.parse(packet)
                if (ipv4 == null) {
                    val level = KLLogLevel.Warning
                    // The warning is logged only if its priority is within the file log level and
                    // logging sections are not None, so the message lambda is built only when it
                    // will be written.
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "Drop invalid IPv4 packet for TCP backend" }, level)
                    }
                    return false
                }
                // 6 = TCP
                if (ipv4.isFragment || ipv4.protocol != 6) {
                    // Fragments are dropped and never reassembled, so a segment whose TCP header
                    // lies in a later fragment never reaches a session.
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "Drop non-TCP or fragmented IPv4 packet for TCP backend" }, level)
                    }
                    return false
                }
                // The TCP header is parsed from the IP payload, and null means the segment is
                // malformed.
                val tcp = KLTCPHeaderParser.parse(ipv4.payload)
                if (tcp == null) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "Drop invalid TCP segment from ${ipv4.sourceAddress}" }, level)
                    }
                    return false
                }
                ParsedTcp(
                    sourceHost = ipv4.sourceAddress,
                    destinationHost = ipv4.destinationAddress,
                    tcpHeader = tcp,
                )
            }
            // IPv6 address family
            30 -> {
                val ipv6 = KLIPv6PacketParser.parse(packet)
                if (ipv6 == null) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "Drop invalid IPv6 packet for TCP backend" }, level)
                    }
                    return false
                }
                // 6 = TCP
                if (ipv6.isFragment || ipv6.transportProtocol != 6) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "Drop non-TCP or fragmented IPv6 packet for TCP backend" }, level)
                    }
                    return false
                }
                val tcp = KLTCPHeaderParser.parse(ipv6.payload)
                if (tcp == null) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "Drop invalid IPv6 TCP segment from ${ipv6.sourceAddress}" }, level)
                    }
                    return false
                }
                ParsedTcp(
                    sourceHost = ipv6.sourceAddress,
                    destinationHost = ipv6.destinationAddress,
                    tcpHeader = tcp,
                )
            }
            else -> return false
        }
        // A return of true only means the packet was valid TCP. The segment can still be ignored
        // afterwards, for example when opener returns null or when no session exists and the
        // segment is not a SYN.
        handleTcpSegment(
            sourceHost = parsed.sourceHost,
            destinationHost = parsed.destinationHost,
            header = parsed.tcpHeader,
            family = family,
        )
        return true
    }

    override fun timerTick() = Unit

    override fun resourceStats(): KLTUNTCPBackendResourceStats {
        // The same active count fills both fields of the stats.
        val activeSessions = KLTUNTCPSessionRegistry.activeCount()
        return KLTUNTCPBackendResourceStats(
            activeSessions,
            activeSessions,
        )
    }

    override fun stop() {
        // Every session in the shared registry is discarded, including sessions added by other
        // backend instances.
        KLTUNTCPSessionRegistry.clear()
    }

    private fun handleTcpSegment(
        sourceHost: String,
        destinationHost: String,
        header: KLTCPHeader,
        family: Int,
    ) {
        // A null opener drops the segment before any session is looked up or created.
        val open = opener() ?: return
        // Sessions are keyed by source host and port plus destination host and port, so two
        // connections differ only if one of the four values differs.
        val key = KLTUNTCPSessionKey(
            sourceHost,
            header.sourcePort,
            destinationHost,
            header.destinationPort,
        )
        // TCP flag bits: SYN = 0x02, RST = 0x04, ACK = 0x10
        val isSyn = (header.flags and 0x02) != 0
        // For example, flags 0x12 give isSyn and isAck both true, which is a SYN-ACK and cannot
        // open a session below.
        val isAck = (header.flags and 0x10) != 0
        val isRst = (header.flags and 0x04) != 0
        var active = KLTUNTCPSessionRegistry.get(key)
        // A fresh SYN on a key whose session is closed means the port was reused, so the stale
        // entry is removed and a new session is created.
        if (active?.closed == true && isSyn && !isAck) {
            KLTUNTCPSessionRegistry.remove(active)
            active = null
        }

        if (active != null) {
            // feedSegment returns the packets to send back into the TUN, possibly none.
            val outbound = active.feedSegment(header)
            outbound.forEach { packetWriter(it, family) }
            // On RST the session is removed only after its reply packets have been written.
            if (isRst) {
                KLTUNTCPSessionRegistry.remove(active)
            }
            return
        }

        // With no session, only SYN without ACK opens one, so stray ACKs, FINs and RSTs are
        // ignored.
        if (!isSyn || isAck) {
            return
        }

        // A fake DNS address is mapped back to its domain. The context keeps both the resolved
        // name and the original address.
        val domainHost = KLFakeDNSManager.domainOfFakeIP(destinationHost)
        val resolvedDestination = domainHost ?: destinationHost
        // getOrCreate receives the opener's factory, so the proxy socket is created only for a new
        // entry.
        val created = KLTUNTCPSessionRegistry.getOrCreate(
            KLTUNTCPSocketContext(
                sourceHost,
                header.sourcePort,
                resolvedDestination,
                header.destinationPort,
                destinationHost,
                family,
            )
            , open,
        )
        val outbound = created.feedSegment(header)
        outbound.forEach { packetWriter(it, family) }
        if (isRst) {
            KLTUNTCPSessionRegistry.remove(created)
        }
    }

    // Holds the addresses as strings, together with the header, so one path can serve both IP
    // versions.
    data class ParsedTcp(
        val sourceHost: String,
        val destinationHost: String,
        val tcpHeader: KLTCPHeader,
    )
}
