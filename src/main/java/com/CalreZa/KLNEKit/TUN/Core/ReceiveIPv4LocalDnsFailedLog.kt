/*
 * Formats the local DNS IPv4 response build failure on invoke, appending the exception's message.
 */
package com.CalreZa.KLNEKit.TUN.Core

class ReceiveIPv4LocalDnsFailedLog(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "Failed to build local DNS response packet: ${e.message}"
}
