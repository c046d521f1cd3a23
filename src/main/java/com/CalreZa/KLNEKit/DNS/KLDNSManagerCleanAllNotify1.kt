package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: NOTIFY
 *
 * Message:
 * DNS Configuration Cleaned
 */
class KLDNSManagerCleanAllNotify1 : Thunk<String> {
    /**
     * Fixed notification text with no captured state.
     */
    override fun invoke(): String = "DNS Configuration Cleaned"
}
