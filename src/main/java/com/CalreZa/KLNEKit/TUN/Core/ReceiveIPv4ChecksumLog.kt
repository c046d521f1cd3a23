/*
 * Builds the IPv4 checksum-drop message on invoke, reading sourceAddress from the held packet only
 * then.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4Packet

class ReceiveIPv4ChecksumLog(private val ipv4Packet: KLIPv4Packet) : () -> String {
    override fun invoke(): String =
        "Drop IPv4 UDP datagram with invalid checksum from ${ipv4Packet.sourceAddress}"
}
