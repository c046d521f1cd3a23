/*
 * Builds the IPv4 UDP message on invoke, combining addresses from the IP packet with ports from
 * the datagram.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4Packet
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPDatagram

class ReceiveIPv4UdpLog(
    private val ipv4Packet: KLIPv4Packet,
    private val datagram: KLUDPDatagram
) : () -> String {
    /**
     * The byte count comes from datagram.payload rather than ipv4Packet.payload, so it measures
     * what the datagram object holds as its payload.
     */
    override fun invoke(): String =
        "TUN receive IPv4 UDP ${ipv4Packet.sourceAddress}:${datagram.sourcePort} -> " +
            "${ipv4Packet.destinationAddress}:${datagram.destinationPort} (${datagram.payload.size} bytes)"
}
