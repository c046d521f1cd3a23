package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * Resetting leaked DNS upstream-attempt accounting ($pendingUpstreamAttemptCount)
 */
class KLDNSManagerClearPendingDNSStateWarning1 : Thunk<String> {
    override fun invoke(): String {
        // Count is read when invoked, so it reflects KLDNSManager at logging time.
        val pendingUpstreamAttemptCount = KLDNSManager.pendingUpstreamAttemptCount
        return "Resetting leaked DNS upstream-attempt accounting ($pendingUpstreamAttemptCount)"
    }
}
