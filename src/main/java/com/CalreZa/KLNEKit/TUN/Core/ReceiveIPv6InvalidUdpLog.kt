/*
 * Builds the invalid IPv6 UDP drop message on invoke, naming only the held packet's source
 * address.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6Packet

class ReceiveIPv6InvalidUdpLog(private val ipv6Packet: KLIPv6Packet) : () -> String {
    override fun invoke(): String =
        "Drop invalid IPv6 UDP datagram from ${ipv6Packet.sourceAddress}"
}
