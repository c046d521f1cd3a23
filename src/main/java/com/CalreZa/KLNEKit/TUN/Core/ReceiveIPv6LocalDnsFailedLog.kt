/*
 * Formats the local DNS IPv6 response build failure on invoke, appending the exception's message.
 */
package com.CalreZa.KLNEKit.TUN.Core

class ReceiveIPv6LocalDnsFailedLog(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "Failed to build local DNS IPv6 response packet: ${e.message}"
}
