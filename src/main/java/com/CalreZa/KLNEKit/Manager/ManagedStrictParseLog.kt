/*
 * Builds the strict-mode parse failure message, with the exception passed through errorSummary at
 * limit 160.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedStrictParseLog(private val e: Exception) : Thunk<String> {
    override fun invoke(): String =
        "Managed config update failed (strict mode): parse failed: ${KLLogManager.errorSummary(e, 160)}"
}
