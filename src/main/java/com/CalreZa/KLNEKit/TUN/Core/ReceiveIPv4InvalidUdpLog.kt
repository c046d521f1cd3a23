/*
 * Builds the invalid-UDP drop message on invoke, naming only the held packet's source address.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4Packet

class ReceiveIPv4InvalidUdpLog(private val ipv4Packet: KLIPv4Packet) : () -> String {
    override fun invoke(): String =
        "Drop invalid UDP datagram from ${ipv4Packet.sourceAddress}"
}
