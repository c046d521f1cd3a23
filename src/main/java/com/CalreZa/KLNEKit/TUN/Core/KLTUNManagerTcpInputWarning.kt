/*
 * Builds the warning for a failed TCP backend input only when invoked, including the exception's
 * message.
 */
package com.CalreZa.KLNEKit.TUN.Core

class KLTUNManagerTcpInputWarning(
    private val e: Exception
) : () -> String {
    override fun invoke(): String {
        return "TUN TCP backend inputPacketAsync failed; stopping runtime: ${e.message}"
    }
}
