/*
 * On invoke, joins a fixed prefix naming REJECT and DIRECT with KLLogManager.redactedString of the
 * rejected value and 32.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class UdpPolicyBehaviourLog(private val value: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "udp-policy-not-supported-behaviour must be REJECT or DIRECT; ignored: ",
            KLLogManager.redactedString(value, 32)
        )
    }
}
