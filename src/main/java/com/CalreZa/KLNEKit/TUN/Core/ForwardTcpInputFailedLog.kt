/*
 * Formats the TCP backend input failure only when invoked; a null exception message prints as
 * "null".
 */
package com.CalreZa.KLNEKit.TUN.Core

class ForwardTcpInputFailedLog(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "TUN TCP backend inputPacket failed; packet dropped: ${e.message}"
}
