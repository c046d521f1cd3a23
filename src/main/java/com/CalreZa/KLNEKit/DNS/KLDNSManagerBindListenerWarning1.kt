package com.CalreZa.KLNEKit.DNS

import ci.Thunk
import kotlin.jvm.internal.Ref

/**
 * Severity: WARNING
 *
 * Message:
 * Local DNS server could not bind $host:$port after $attempt attempt(s): ${thrown?.cause ?: thrown}
 */
class KLDNSManagerBindListenerWarning1(
    private val attempts: Ref.IntRef,
    private val error: Error?
) : Thunk<String> {
    override fun invoke(): String {
        val (host, port) = KLDNSManager.host to KLDNSManager.port
        val attempt = attempts.element
        val thrown = error
        // Prefers the wrapped cause; with no cause, or a null error, it prints the error itself,
        // null included.
        return "Local DNS server could not bind $host:$port after $attempt attempt(s): ${thrown?.cause ?: error}"
    }
}
