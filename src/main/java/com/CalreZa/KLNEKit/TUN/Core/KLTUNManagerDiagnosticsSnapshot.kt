/*
 * Holds one immutable record of running state, tunnel addresses, per-protocol packet counts and
 * the latest error texts, read as a single value.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendMode

/**
 * Every field is a read-only val, so a changed snapshot is made with copy(); only the two
 * last-reason fields may be null.
 */
data class KLTUNManagerDiagnosticsSnapshot(
    val running: Boolean,
    val tcpBackendMode: KLTUNTCPBackendMode,
    val ipv6Enabled: Boolean,
    val tunIpv4Address: String,
    val tunIpv4Netmask: String,
    val tunIpv6Address: String,
    val ipv4Packets: Long,
    val ipv6Packets: Long,
    val tcpPackets: Long,
    val udpPackets: Long,
    val udpForwardedToHostPackets: Long,
    val udpForwardedToDomainPackets: Long,
    val udpForwardedToLocalPackets: Long,
    val udpFakeDnsResponsePackets: Long,
    val udpLocalDnsResponsePackets: Long,
    val udpDroppedPackets: Long,
    val icmpPackets: Long,
    val writtenPackets: Long,
    val droppedPackets: Long,
    val lastTcpBackendError: String?,
    val lastUdpDropReason: String?
)
