package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * ECH config callback for $canon failed: $tr
 */
class KLDNSManagerFinishECHLookupWarning1(
    private val canon: String,
    private val throwable: Throwable
) : Thunk<String> {
    override fun invoke(): String {
        val canon = canon
        val tr = throwable
        // The throwable prints via toString, giving its class and message, not a stack trace.
        return "ECH config callback for $canon failed: $tr"
    }
}
