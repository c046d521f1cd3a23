/*
 * On invoke, HashCombiner.concatPair joins a fixed DNS prefix with KLLogManager.redactedString of
 * the ignored key and 64.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class DnsKeyIgnoredLog(private val key: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "DNS ignored unsupported key: ",
            KLLogManager.redactedString(key, 64)
        )
    }
}
