/*
 * Lazily builds a log line reporting that a key's DNS record was removed.
 */
package com.CalreZa.KLNEKit.DNS

class DNSRecordRemovedNotice(private val key: String) : () -> String {
    override fun invoke(): String = "DNS Record of $key removed"
}
