package com.CalreZa.KLNEKit.Manager

/** Reports an empty response under the same strict-mode rule. */
internal class ManagedUpdateStrictEmptyMessage : () -> String {
    
    /**
     * Shares the strict-mode prefix and takes no arguments, because an empty download has no
     * exception.
     */
    override fun invoke(): String =
        "Managed config update failed (strict mode): download returned empty"
}
