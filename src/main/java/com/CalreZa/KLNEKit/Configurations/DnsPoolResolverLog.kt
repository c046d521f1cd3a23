/*
 * On invoke, ConfigStrings.concatThree joins three parts: the caller's key exactly as given, a
 * fixed phrase, and KLLogManager.redactedString of entry with 96. Only entry goes through
 * redactedString.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

class DnsPoolResolverLog(private val key: String, private val entry: String) : Thunk {
    override fun invoke(): String {
        return ConfigStrings.concatThree(
            key,
            " ignored unsupported resolver: ",
            KLLogManager.redactedString(entry, 96)
        )
    }
}
