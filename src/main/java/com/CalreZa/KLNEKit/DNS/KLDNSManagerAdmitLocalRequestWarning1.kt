package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * Rejecting local DNS request because its pending budget is full
 */
class KLDNSManagerAdmitLocalRequestWarning1 : Thunk<String> {
    /**
     * Fixed text naming no request, so any instance logs identically.
     */
    override fun invoke(): String =
        "Rejecting local DNS request because its pending budget is full"
}
