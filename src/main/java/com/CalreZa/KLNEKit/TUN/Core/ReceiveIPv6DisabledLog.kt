/*
 * Supplies a fixed, stateless message for IPv6 packets dropped while IPv6 is disabled.
 */
package com.CalreZa.KLNEKit.TUN.Core

class ReceiveIPv6DisabledLog : () -> String {
    override fun invoke(): String = "Drop IPv6 packet because IPv6 is disabled"
}
