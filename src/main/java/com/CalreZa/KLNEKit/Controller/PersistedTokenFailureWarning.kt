/*
 * Builds a token-persistence failure message, summarising the throwable through
 * KLLogManager.errorSummary with limit 160.
 */
package com.CalreZa.KLNEKit.Controller

import com.CalreZa.KLNEKit.Manager.KLLogManager

class PersistedTokenFailureWarning(private val e: Throwable) : () -> String {
    override fun invoke(): String = "HTTP control API could not persist its session token: ${KLLogManager.errorSummary(e, 160)}"
}
