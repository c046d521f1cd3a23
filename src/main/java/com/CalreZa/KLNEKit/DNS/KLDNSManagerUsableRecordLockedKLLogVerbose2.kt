/*
 * Verbose note that the locally cached NXDOMAIN record for key expired.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUsableRecordLockedKLLogVerbose2(private val key: String) : () -> String {
                            override fun invoke(): String = "Local NXDOMAIN record expired for $key"
                        }
