/*
 * Counts the packets a TUN manager handles, in lock-free atomic counters, and keeps the most
 * recent TCP backend error and UDP drop reason in volatile strings. Packet-handling code calls the
 * record methods as each packet is classified, routed, written or dropped. snapshot reads every
 * counter one at a time and bundles the values with runtime settings supplied by the caller into a
 * KLTUNManagerDiagnosticsSnapshot. reset zeroes every counter and clears both strings.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendMode
import java.util.concurrent.atomic.AtomicLong

internal class KLTUNManagerDiagnostics {
    /**
     * Each counter is an AtomicLong, so increments from concurrent threads are never lost.
     */
    private val ipv4Packets = AtomicLong(0)
    private val ipv6Packets = AtomicLong(0)
    private val tcpPackets = AtomicLong(0)
    private val udpPackets = AtomicLong(0)
    private val udpForwardedToHostPackets = AtomicLong(0)
    private val udpForwardedToDomainPackets = AtomicLong(0)
    private val udpForwardedToLocalPackets = AtomicLong(0)
    private val udpFakeDnsResponsePackets = AtomicLong(0)
    private val udpLocalDnsResponsePackets = AtomicLong(0)
    /**
     * Counts only UDP drops; each one is also counted in droppedPackets. For example, 3 UDP drops
     * and 2 other drops give 3 here and 5 in droppedPackets.
     */
    private val udpDroppedPackets = AtomicLong(0)
    private val icmpPackets = AtomicLong(0)
    private val writtenPackets = AtomicLong(0)
    private val droppedPackets = AtomicLong(0)

    /**
     * Volatile, so a snapshot taken on another thread sees the latest message. Only the newest
     * message is kept, and each new one replaces the last.
     */
    @Volatile
    private var lastTcpBackendError: String? = null

    @Volatile
    private var lastUdpDropReason: String? = null

    /**
     * Clears each field with its own write and takes no lock, so a record call running at the same
     * time may land before or after a given field is cleared.
     */
    fun reset() {
        ipv4Packets.set(0)
        ipv6Packets.set(0)
        tcpPackets.set(0)
        udpPackets.set(0)
        udpForwardedToHostPackets.set(0)
        udpForwardedToDomainPackets.set(0)
        udpForwardedToLocalPackets.set(0)
        udpFakeDnsResponsePackets.set(0)
        udpLocalDnsResponsePackets.set(0)
        udpDroppedPackets.set(0)
        icmpPackets.set(0)
        writtenPackets.set(0)
        droppedPackets.set(0)
        lastTcpBackendError = null
        lastUdpDropReason = null
    }

    fun snapshot(
        running: Boolean,
        tcpBackendMode: KLTUNTCPBackendMode,
        ipv6Enabled: Boolean,
        tunIpv4Address: String,
        tunIpv4Netmask: String,
        tunIpv6Address: String
    ): KLTUNManagerDiagnosticsSnapshot {
        // All the counters are Long and are passed by position, so this order must match the
        // snapshot constructor's parameter order. A swap would still compile but would mislabel
        // values.
        return KLTUNManagerDiagnosticsSnapshot(
            running,
            tcpBackendMode,
            ipv6Enabled,
            tunIpv4Address,
            tunIpv4Netmask,
            tunIpv6Address,
            ipv4Packets.get(),
            ipv6Packets.get(),
            tcpPackets.get(),
            udpPackets.get(),
            udpForwardedToHostPackets.get(),
            udpForwardedToDomainPackets.get(),
            udpForwardedToLocalPackets.get(),
            udpFakeDnsResponsePackets.get(),
            udpLocalDnsResponsePackets.get(),
            udpDroppedPackets.get(),
            icmpPackets.get(),
            writtenPackets.get(),
            droppedPackets.get(),
            lastTcpBackendError,
            lastUdpDropReason
        )
    }

    fun recordIPv4Packet() {
        ipv4Packets.incrementAndGet()
    }

    fun recordIPv6Packet() {
        ipv6Packets.incrementAndGet()
    }

    fun recordTCPPacket() {
        tcpPackets.incrementAndGet()
    }

    fun recordUDPPacket() {
        udpPackets.incrementAndGet()
    }

    fun recordUDPForwardedToHostPacket() {
        udpForwardedToHostPackets.incrementAndGet()
    }

    fun recordUDPForwardedToDomainPacket() {
        udpForwardedToDomainPackets.incrementAndGet()
    }

    fun recordUDPForwardedToLocalPacket() {
        udpForwardedToLocalPackets.incrementAndGet()
    }

    fun recordUDPFakeDnsResponsePacket() {
        udpFakeDnsResponsePackets.incrementAndGet()
    }

    fun recordUDPLocalDnsResponsePacket() {
        udpLocalDnsResponsePackets.incrementAndGet()
    }

    /**
     * Updates the UDP drop count, the reason and the total drop count together. Calling
     * recordDroppedPacket again for the same drop would count it twice in the total.
     */
    fun recordUDPDroppedPacket(reason: String) {
        udpDroppedPackets.incrementAndGet()
        lastUdpDropReason = reason
        recordDroppedPacket()
    }

    fun recordICMPPacket() {
        icmpPackets.incrementAndGet()
    }

    fun recordWrittenPacket() {
        writtenPackets.incrementAndGet()
    }

    fun recordDroppedPacket() {
        droppedPackets.incrementAndGet()
    }

    /**
     * Counts nothing; it only replaces the last message, which stays until the next error or
     * reset.
     */
    fun recordTcpBackendError(error: String) {
        lastTcpBackendError = error
    }
}
