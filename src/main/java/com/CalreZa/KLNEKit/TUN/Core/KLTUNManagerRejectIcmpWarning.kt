/*
 * Builds the rejected-flow ICMP failure warning only when invoked, including the exception's
 * message.
 */
package com.CalreZa.KLNEKit.TUN.Core

class KLTUNManagerRejectIcmpWarning(
    private val e: Exception
) : () -> String {
    override fun invoke(): String {
        return "Failed to build ICMP for rejected UDP flow: ${e.message}"
    }
}
