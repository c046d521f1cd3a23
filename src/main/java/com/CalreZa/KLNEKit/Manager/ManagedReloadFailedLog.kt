/*
 * Builds the managed config reload failure message from errorSummary of the exception at limit
 * 160.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedReloadFailedLog(private val e: Exception) : Thunk<String> {
    override fun invoke(): String =
        "Managed config reload failed: ${KLLogManager.errorSummary(e, 160)}"
}
