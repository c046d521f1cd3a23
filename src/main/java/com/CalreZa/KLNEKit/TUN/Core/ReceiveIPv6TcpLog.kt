/*
 * Builds the IPv6 TCP message on invoke with source and destination addresses but no ports, plus
 * the IPv6 payload's byte count.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6Packet

class ReceiveIPv6TcpLog(private val ipv6Packet: KLIPv6Packet) : () -> String {
    override fun invoke(): String =
        "TUN receive IPv6 TCP ${ipv6Packet.sourceAddress} -> " +
            "${ipv6Packet.destinationAddress} (${ipv6Packet.payload.size} bytes)"
}
