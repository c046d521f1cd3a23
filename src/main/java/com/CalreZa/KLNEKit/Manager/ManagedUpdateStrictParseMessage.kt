package com.CalreZa.KLNEKit.Manager

/** Reports an unparseable response under the same strict-mode rule. */
internal class ManagedUpdateStrictParseMessage(
    private val e: Exception,
) : () -> String {
    
    /**
     * Strict-mode parse failures go through errorSummary, limit 160, like the other strict
     * failures.
     */
    override fun invoke(): String =
        "Managed config update failed (strict mode): " +
            "parse failed: ${KLLogManager.errorSummary(e, 160)}"
}
