/*
 * Builds the strict-mode failure message from errorSummary at limit 160, not from the raw
 * exception message used when skipping.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedStrictErrorLog(private val e: Exception) : Thunk<String> {
    override fun invoke(): String =
        "Managed config update failed (strict mode): ${KLLogManager.errorSummary(e, 160)}"
}
