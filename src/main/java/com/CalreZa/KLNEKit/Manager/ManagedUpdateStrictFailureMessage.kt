package com.CalreZa.KLNEKit.Manager

/** Reports a managed config update that failed in strict mode. */
internal class ManagedUpdateStrictFailureMessage(
    private val e: Exception,
) : () -> String {
    
    /**
     * Goes through errorSummary with a 160 limit, where the non-strict variant uses e.message
     * directly.
     */
    override fun invoke(): String =
        "Managed config update failed (strict mode): ${KLLogManager.errorSummary(e, 160)}"
}
