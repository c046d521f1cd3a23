package com.CalreZa.KLNEKit.DNS

import ci.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Severity: WARNING
 *
 * Message:
 * DNS server entry unusable: ${KLLogManager.redactedString(server, 96)}
 */
class KLDNSManagerBreakdownPlainServersWarning1(
    private val server: kotlin.String
) : Thunk<String> {
    /**
     * Server text goes through redactedString with limit 96 rather than being printed raw.
     */
    override fun invoke(): String =
        "DNS server entry unusable: ${KLLogManager.redactedString(server, 96)}"
}
