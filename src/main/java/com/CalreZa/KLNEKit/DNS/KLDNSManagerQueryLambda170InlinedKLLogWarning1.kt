/*
 * Builds, on invoke, a warning about a DNS record with no usable addresses.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerQueryLambda170InlinedKLLogWarning1(
    private val name: String,
    private val record: KLDNSRecord
) : Function0<String> {

    override fun invoke(): String {
        val qname = KLLogManager.boundedString(name, 253)
        // A null dnsServer prints as cache and is then bounded with 96.
        val source = KLLogManager.boundedString(record.dnsServer ?: "cache", 96)
        return "DNS record found no usable addresses qname=$qname source=$source"
    }
}
