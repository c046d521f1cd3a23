/*
 * Formats the packet processing failure on invoke; a null exception message prints as "null".
 */
package com.CalreZa.KLNEKit.TUN.Core

class ReceivePacketFailedLog(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "TUN packet processing failed; dropping packet: ${e.message}"
}
