/*
 * Lazily logs a record hit with its IP count, for example "Found record(2) for key".
 */
package com.CalreZa.KLNEKit.DNS

internal class RecordFoundLog(private val record: KLDNSRecord, private val key: String) : (() -> String) {
    override fun invoke(): String = "Found record(" + record.ips.size + ") for " + key
}
