/*
 * On invoke, HashCombiner.concatPair joins a fixed dns-server prefix with
 * KLLogManager.redactedString of the resolver value v and 96.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class ProcessDnsLog(private val v: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "dns-server ignored unsupported resolver: ",
            KLLogManager.redactedString(
                v,
                96
            )
        )
    }
}
