package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Notice text for answering a local DNS alias that is not resolved yet with a CNAME record.
 *
 * @property redirect parsed local DNS redirect state
 */
class SendLocalResponseNotify1(
    private val redirect: KLDNSManager.KLLocalRedirect
) : () -> String {
    override fun invoke(): String {
        // 253 is the longest domain name DNS allows in dotted text form, and it serves as the log
        // bound for qname.
        return "Local DNS alias not resolved yet, answering with CNAME domain=" + KLLogManager.boundedString(
            redirect.question.qname,
            253
        )
    }
}
