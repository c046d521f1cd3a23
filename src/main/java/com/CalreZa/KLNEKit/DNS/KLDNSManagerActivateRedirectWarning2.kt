package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * DNS request ID space exhausted for ${redirect.question.qname}
 */
class KLDNSManagerActivateRedirectWarning2(
    private val redirect: KLDNSManager.KLLocalRedirect
) : Thunk<String> {
    /**
     * qname is read from the redirect when invoked, not at construction.
     */
    override fun invoke(): String =
        "DNS request ID space exhausted for ${redirect.question.qname}"
}
