package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * Rejecting DNS redirect because its pending budget is full
 */
class KLDNSManagerActivateRedirectWarning1 : Thunk<String> {
    /**
     * Fixed text with no captured state, so every instance logs the same message.
     */
    override fun invoke(): String =
        "Rejecting DNS redirect because its pending budget is full"
}
