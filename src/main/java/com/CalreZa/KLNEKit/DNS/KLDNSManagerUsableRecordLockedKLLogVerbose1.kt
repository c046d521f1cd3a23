/*
 * Verbose note that a cached NXDOMAIN record was found for key.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUsableRecordLockedKLLogVerbose1(private val key: String) : () -> String {
                    override fun invoke(): String = "Found NXDOMAIN record for $key"
                }
