/*
 * On invoke, appends KLLogManager.redactedString of the rejected keyword-filter-type value, with
 * 32, to a fixed prefix that names the two accepted values.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner

class KeywordFilterTypeLog(private val value: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "keyword-filter-type must be whitelist or blacklist; ignored: ",
            KLLogManager.redactedString(value, 32)
        )
    }
}
