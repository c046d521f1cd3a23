/*
 * Builds the bind-failure message only when invoked, reading the manager's current host and port
 * and the attempt counter's value at that moment, not when the object was made.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.internal.Ref

private class BindListenerCouldNotBindLog(
    private val attempts: Ref.IntRef,
    private val error: Error?,
) : () -> String {
    override fun invoke(): String {
        val host = KLDNSManager.host
        val port = KLDNSManager.port
        val attempt = attempts.element
        // Prefers the error's cause and falls back to the error itself, so a null error prints as
        // null.
        val cause = error?.cause ?: error
        return "Local DNS server could not bind $host:$port after $attempt attempt(s): $cause"
    }
}
