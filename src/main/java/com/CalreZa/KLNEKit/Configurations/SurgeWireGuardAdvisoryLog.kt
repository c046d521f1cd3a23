/*
 * On invoke, HashCombiner.concatPair joins a fixed advisory prefix with
 * KLLogManager.redactedString of advisory and 192.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class SurgeWireGuardAdvisoryLog(private val advisory: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "Configuration advisory: ",
            KLLogManager.redactedString(
                advisory,
                192
            )
        )
    }
}
