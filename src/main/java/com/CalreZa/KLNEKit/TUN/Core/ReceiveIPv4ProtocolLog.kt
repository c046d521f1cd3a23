/*
 * Builds the message on invoke from the packet's protocol field and payload size, so a 40-byte
 * payload ends in "(40 bytes)".
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4Packet

class ReceiveIPv4ProtocolLog(private val ipv4Packet: KLIPv4Packet) : () -> String {
    override fun invoke(): String =
        "TUN receive IPv4 protocol ${ipv4Packet.protocol} " +
            "(${ipv4Packet.payload.size} bytes)"
}
