/*
 * Lazily builds an offline developer log for a question answered SERVFAIL without being sent
 * because there is no network.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class SettleFailureDeveloperLog(
    private val redirect: KLDNSManager.KLLocalRedirect
) : (() -> String) {
    override fun invoke(): String {
        // The qname is bounded to 253 characters, the longest textual DNS name.
        val qname = KLLogManager.boundedString(redirect.question.qname, 253)
        val qtype = redirect.question.qtype
        return "[OFFLINE] DNS qname=${qname} qtype=$qtype answered SERVFAIL without being sent: " +
            "there is no network"
    }
}
