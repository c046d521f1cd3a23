/*
 * Builds a notice that a local alias, not yet resolved, gets a CNAME answer, naming the redirect's
 * question qname bounded at 253.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class LocalAliasCnameNotice(
    private val redirect: KLDNSManager.KLLocalRedirect,
) : () -> String {
    override fun invoke(): String {
        return "Local DNS alias not resolved yet, answering with CNAME domain=${
            KLLogManager.boundedString(redirect.question.qname, 253)
        }"
    }
}
