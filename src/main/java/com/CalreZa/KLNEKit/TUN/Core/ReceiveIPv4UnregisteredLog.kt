/*
 * Builds the unregistered fake IPv4 destination message on invoke, naming only the destination
 * address.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4Packet

class ReceiveIPv4UnregisteredLog(private val ipv4Packet: KLIPv4Packet) : () -> String {
    override fun invoke(): String =
        "[UDP] Unregistered TUN fake IPv4 destination received: ${ipv4Packet.destinationAddress}"
}
