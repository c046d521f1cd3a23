/*
 * Builds the unregistered fake IPv6 destination message on invoke, naming only the destination
 * address.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6Packet

class ReceiveIPv6UnregisteredLog(private val ipv6Packet: KLIPv6Packet) : () -> String {
    override fun invoke(): String =
        "[UDP] Unregistered TUN fake IPv6 destination received: ${ipv6Packet.destinationAddress}"
}
