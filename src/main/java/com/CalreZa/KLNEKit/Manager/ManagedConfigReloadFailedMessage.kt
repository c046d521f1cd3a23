package com.CalreZa.KLNEKit.Manager

/** Reports a managed config update whose reload failed. */
internal class ManagedConfigReloadFailedMessage(
    private val e: Exception,
) : () -> String {
    
    /**
     * The reload exception is summarized by errorSummary with a 160 limit, not printed raw.
     */
    override fun invoke(): String =
        "Managed config reload failed: ${KLLogManager.errorSummary(e, 160)}"
}
