/*
 * Builds the configuration error text only when invoke runs. HashCombiner.concatPair joins a fixed
 * prefix with the result of KLLogManager.redactedString, which is given the message and 192.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class ConfigurationErrorLog(private val message: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "Configuration error: ",
            KLLogManager.redactedString(
                message,
                192
            )
        )
    }
}
