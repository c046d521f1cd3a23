/*
 * Formats the fake DNS IPv4 response build failure on invoke, appending the exception's message.
 */
package com.CalreZa.KLNEKit.TUN.Core

class ReceiveIPv4FakeDnsFailedLog(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "Failed to build fake DNS response packet: ${e.message}"
}
