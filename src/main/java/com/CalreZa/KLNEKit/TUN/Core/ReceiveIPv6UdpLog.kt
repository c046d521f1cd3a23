/*
 * Builds the IPv6 UDP message on invoke, combining addresses from the IP packet with ports from
 * the datagram.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6Packet
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPDatagram

class ReceiveIPv6UdpLog(
    private val ipv6Packet: KLIPv6Packet,
    private val datagram: KLUDPDatagram
) : () -> String {
    /**
     * The byte count comes from datagram.payload rather than ipv6Packet.payload, so it measures
     * what the datagram object holds as its payload.
     */
    override fun invoke(): String =
        "TUN receive IPv6 UDP ${ipv6Packet.sourceAddress}:${datagram.sourcePort} -> " +
            "${ipv6Packet.destinationAddress}:${datagram.destinationPort} (${datagram.payload.size} bytes)"
}
