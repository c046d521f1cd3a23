/*
 * Lazily logs that the encrypted servers did not answer a question and that the plain servers are
 * asked next.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class SettleFailureInfoLog(
    private val redirect: KLDNSManager.KLLocalRedirect
) : (() -> String) {
    override fun invoke(): String {
        // The qname is bounded to 253 characters, the longest textual DNS name.
        val qname = KLLogManager.boundedString(redirect.question.qname, 253)
        val qtype = redirect.question.qtype
        return "DNS qname=$qname qtype=$qtype: the encrypted servers did not answer, " +
            "asking the plain ones"
    }
}
