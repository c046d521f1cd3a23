/*
 * On invoke, joins a fixed prefix with KLLogManager.redactedString of the dropped policy's type
 * token and 32.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class PolicyProtocolLog(private val typeToken: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "Policy dropped, protocol not implemented: ",
            KLLogManager.redactedString(typeToken, 32)
        )
    }
}
