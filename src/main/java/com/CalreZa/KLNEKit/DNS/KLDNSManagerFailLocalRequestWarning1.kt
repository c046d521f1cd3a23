package com.CalreZa.KLNEKit.DNS

import ci.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Severity: WARNING
 *
 * Message:
 * Local DNS $reason for domain ${KLLogManager.redactedString(domain, 96)}
 */
class KLDNSManagerFailLocalRequestWarning1(
    private val reason: kotlin.String,
    private val domain: kotlin.String
) : Thunk<String> {
    /**
     * reason is printed raw, while domain is redacted with a 96 limit.
     */
    override fun invoke(): String =
        "Local DNS $reason for domain ${KLLogManager.redactedString(domain, 96)}"
}
