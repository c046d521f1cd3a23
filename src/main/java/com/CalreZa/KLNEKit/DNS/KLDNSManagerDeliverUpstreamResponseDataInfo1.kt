package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/**
 * Severity: INFO
 *
 * Message:
 * DNS answer for ${redirect.question.qname} holds only unroutable addresses; the name is blocked upstream
 */
class KLDNSManagerDeliverUpstreamResponseDataInfo1(
    private val redirect: KLDNSManager.KLLocalRedirect
) : Function0<String> {
    /**
     * Only reports the block; qname is read from the redirect when invoked.
     */
    override fun invoke(): String =
        "DNS answer for ${redirect.question.qname} holds only unroutable addresses; the name is blocked upstream"
}
