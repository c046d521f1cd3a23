/*
 * Builds the IPv4 ICMP message on invoke; it reports only the payload byte count, with no
 * addresses.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4Packet

class ReceiveIPv4IcmpLog(private val ipv4Packet: KLIPv4Packet) : () -> String {
    override fun invoke(): String =
        "TUN receive IPv4 ICMP packet (${ipv4Packet.payload.size} bytes)"
}
