/*
 * Verbose note that the cached record for key needs a refresh.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUsableRecordLockedKLLogVerbose4(private val key: String) : () -> String {
                        override fun invoke(): String = "Local record need update for $key"
                    }
