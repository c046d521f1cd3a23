/*
 * On invoke, HashCombiner.concatPair joins a fixed MITM prefix with KLLogManager.redactedString of
 * mark and 64.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class MitmKeyIgnoredLog(private val mark: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "MITM ignored unsupported key: ",
            KLLogManager.redactedString(mark, 64)
        )
    }
}
