/*
 * Prints the count of record.ips, not the addresses themselves, so three addresses give "Found
 * record(3) for" followed by the key.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUsableRecordLockedKLLogVerbose3(private val record: KLDNSRecord, private val key: String) : () -> String {
                        override fun invoke(): String =
                            "Found record("+record.ips.size+") for $key"
                    }
