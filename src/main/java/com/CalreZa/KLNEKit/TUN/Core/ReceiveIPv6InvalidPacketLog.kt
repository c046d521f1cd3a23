/*
 * Supplies a fixed, stateless message for a dropped invalid IPv6 packet.
 */
package com.CalreZa.KLNEKit.TUN.Core

class ReceiveIPv6InvalidPacketLog : () -> String {
    override fun invoke(): String = "Drop invalid IPv6 packet"
}
