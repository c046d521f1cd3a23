package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * Skipping DNS upstream because its attempt budget is full
 */
class KLDNSManagerAdmitUpstreamAttemptWarning1 : Thunk<String> {
    /**
     * Fixed text; it does not say which upstream was skipped.
     */
    override fun invoke(): String =
        "Skipping DNS upstream because its attempt budget is full"
}
