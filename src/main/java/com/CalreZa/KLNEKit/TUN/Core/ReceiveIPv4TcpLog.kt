/*
 * Builds the IPv4 TCP message on invoke with source and destination addresses but no ports, plus
 * the IPv4 payload's byte count.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4Packet

class ReceiveIPv4TcpLog(private val ipv4Packet: KLIPv4Packet) : () -> String {
    override fun invoke(): String =
        "TUN receive IPv4 TCP ${ipv4Packet.sourceAddress} -> " +
            "${ipv4Packet.destinationAddress} (${ipv4Packet.payload.size} bytes)"
}
