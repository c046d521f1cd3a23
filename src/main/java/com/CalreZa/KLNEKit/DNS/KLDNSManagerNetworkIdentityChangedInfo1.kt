package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: INFO
 *
 * Message:
 * DNS: the network changed, cached answers are looked up again before they are trusted
 */
class KLDNSManagerNetworkIdentityChangedInfo1 : Thunk<String> {
    /**
     * Fixed text; it does not name the old or new network.
     */
    override fun invoke(): String =
        "DNS: the network changed, cached answers are looked up again before they are trusted"
}
