/*
 * Verbose note that an expired record was withheld because optimistic DNS is off.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUsableRecordLockedKLLogVerbose5(private val key: String) : () -> String {
                    override fun invoke(): String = "Optimistic DNS off: expired record for $key not served"
                }
