package com.CalreZa.KLNEKit.Manager

/** Reports that the subscription now serves a profile that needs converting, so nothing was changed. */
internal class ManagedUpdateStrictFormatMessage : () -> String {
    
    /**
     * Names neither the served format nor the URL, unlike the non-strict format message.
     */
    override fun invoke(): String =
        "MANAGED-CONFIG: the subscription now serves a profile that needs converting; left unchanged"
}
