/*
 * On invoke, HashCombiner.concatPair joins a fixed prefix with KLLogManager.redactedString of the
 * include directive and 192. Nothing is computed before invoke runs.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class IncludeNotExpandedLog(private val directive: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "Configuration include not expanded: ",
            KLLogManager.redactedString(
                directive,
                192
            )
        )
    }
}
