/*
 * Builds the provider-discovery failure warning only when invoked, including the exception's
 * message.
 */
package com.CalreZa.KLNEKit.TUN.Core

class KLTUNManagerProviderDiscoveryWarning(
    private val e: Exception
) : () -> String {
    override fun invoke(): String {
        return "TUN platform adapter provider discovery failed: ${e.message}"
    }
}
