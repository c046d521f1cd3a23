package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/**
 * Severity: DEVELOPER
 *
 * Message:
 * DNS answer for ${redirect.question.qname} from $fromServer cannot be filtered of IPv6; answering SERVFAIL
 */
class KLDNSManagerDeliverUpstreamResponseDataDeveloper1(
    private val redirect: KLDNSManager.KLLocalRedirect,
    private val fromServer: String
) : Function0<String> {
    override fun invoke(): String {
        val fromServer = fromServer
        // Only text is produced; nothing here builds the SERVFAIL answer or filters any IPv6
        // record.
        return "DNS answer for ${redirect.question.qname} from $fromServer cannot be filtered of IPv6; answering SERVFAIL"
    }
}
