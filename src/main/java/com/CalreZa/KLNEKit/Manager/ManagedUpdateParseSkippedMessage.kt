package com.CalreZa.KLNEKit.Manager

/** Reports an unparseable response under the same non-strict rule. */
internal class ManagedUpdateParseSkippedMessage(
    private val e: Exception,
) : () -> String {
    
    /**
     * The raw exception message follows "parse failed:", and a null message prints as "null".
     */
    override fun invoke(): String =
        "Managed config update skipped: " +
            "parse failed: ${e.message}"
}
