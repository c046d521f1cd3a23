/*
 * Builds the IPv6 checksum-drop message on invoke, reading sourceAddress from the held packet only
 * then.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6Packet

class ReceiveIPv6ChecksumLog(private val ipv6Packet: KLIPv6Packet) : () -> String {
    override fun invoke(): String =
        "Drop IPv6 UDP datagram with invalid checksum from ${ipv6Packet.sourceAddress}"
}
