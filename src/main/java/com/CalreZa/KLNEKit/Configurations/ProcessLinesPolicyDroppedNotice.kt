package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Dropped-policy notices redact the type token before logging. */
internal class ProcessLinesPolicyDroppedNotice(private val typeToken: String) : () -> String {
    /**
     * typeToken is redacted with a limit of 32 after the fixed prefix.
     */
    override fun invoke(): String = "Policy dropped, protocol not implemented: ${KLLogManager.redactedString(typeToken, 32)}"
}
