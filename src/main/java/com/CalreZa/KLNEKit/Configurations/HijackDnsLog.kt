/*
 * On invoke, HashCombiner.concatPair joins a fixed hijack-dns prefix with
 * KLLogManager.redactedString of the rejected entry and 64.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class HijackDnsLog(private val bad: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "hijack-dns entry ignored, not an address[:port]: ",
            KLLogManager.redactedString(bad, 64)
        )
    }
}
