/*
 * Reads KLDNSManager.pendingUpstreamAttemptCount only when invoked, so the message shows the count
 * at the moment it is built.
 */
package com.CalreZa.KLNEKit.DNS

private class ClearPendingAccountingLog : () -> String {
    override fun invoke(): String {
        val pending = KLDNSManager.pendingUpstreamAttemptCount
        return "Resetting leaked DNS upstream-attempt accounting ($pending)"
    }
}
