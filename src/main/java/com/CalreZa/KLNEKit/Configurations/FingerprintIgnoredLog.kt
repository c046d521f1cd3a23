/*
 * On invoke, StringFormat.concatThree wraps the global fingerprint value in single quotes after a
 * fixed prefix. The value goes through KLLogManager.boundedString with 64, not redactedString.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import format.StringFormat

class FingerprintIgnoredLog(private val global: String) : Thunk {
    override fun invoke(): String {
        return StringFormat.concatThree(
            "Ignoring unsupported global-client-fingerprint '",
            KLLogManager.boundedString(
                global,
                64
            ),
            "'"
        )
    }
}
