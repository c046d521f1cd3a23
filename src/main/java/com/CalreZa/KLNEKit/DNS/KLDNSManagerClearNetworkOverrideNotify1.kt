package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: NOTIFY
 *
 *
 * Message:
 * Network DNS override cleared
 */
class KLDNSManagerClearNetworkOverrideNotify1 : Thunk<String> {
    /**
     * Fixed text; every instance yields the same notification.
     */
    override fun invoke(): String = "Network DNS override cleared"
}
