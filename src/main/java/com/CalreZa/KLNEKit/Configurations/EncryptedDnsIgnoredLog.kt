/*
 * On invoke, ConfigStrings.concatThree puts logKey first, unchanged, then a fixed phrase. The last
 * part is entry after KLLogManager.redactedString with 96.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

class EncryptedDnsIgnoredLog(private val logKey: String, private val entry: String) : Thunk {
    override fun invoke(): String {
        return ConfigStrings.concatThree(
            logKey,
            " ignored unsupported resolver: ",
            KLLogManager.redactedString(entry, 96)
        )
    }
}
