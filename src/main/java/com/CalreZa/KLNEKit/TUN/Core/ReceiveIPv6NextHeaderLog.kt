/*
 * Builds the nextHeader message on invoke; unlike the IPv4 protocol message, the byte count is the
 * size of the raw packet array rather than the parsed payload.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6Packet

class ReceiveIPv6NextHeaderLog(
    private val ipv6Packet: KLIPv6Packet,
    private val packet: ByteArray
) : () -> String {
    override fun invoke(): String =
        "TUN receive IPv6 nextHeader ${ipv6Packet.nextHeader} " +
            "(${packet.size} bytes)"
}
