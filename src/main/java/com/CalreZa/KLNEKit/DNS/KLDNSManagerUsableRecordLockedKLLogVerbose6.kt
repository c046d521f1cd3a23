/*
 * overdue is divided by 1000 with integer division, so 2500 prints as 2s and 999 as 0s.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUsableRecordLockedKLLogVerbose6(private val key: String, private val overdue: Long) : () -> String {
                        override fun invoke(): String = "Expired record for $key is ${overdue / 1000}s past its time, not served"
                    }
