/*
 * Builds on invoke a warning that a record yielded no usable addresses, bounding the name at 253
 * and the source at 96.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import functions.NoArgFunction

class QueryNoUsableAddressesWarning(private val name: String, private val record: KLDNSRecord) : NoArgFunction<String> {
    override fun invoke(): String {
        return "DNS record found no usable addresses qname=${KLLogManager.boundedString(name,
            253)} source=${KLLogManager.boundedString(record.dnsServer?: "cache",
            96)}"
    }
}
