/*
 * Builds the IPv6 ICMP message on invoke; it reports only the payload byte count, with no
 * addresses.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6Packet

class ReceiveIPv6IcmpLog(private val ipv6Packet: KLIPv6Packet) : () -> String {
    override fun invoke(): String =
        "TUN receive IPv6 ICMP packet (${ipv6Packet.payload.size} bytes)"
}
