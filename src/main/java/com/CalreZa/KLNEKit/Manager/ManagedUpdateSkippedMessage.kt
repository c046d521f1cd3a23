package com.CalreZa.KLNEKit.Manager

/**
 * Reports why a managed config update was skipped, using the message of the
 * exception that stopped it.
 */
internal class ManagedUpdateSkippedMessage(
    private val e: Exception,
) : () -> String {
    
    /**
     * e.message can be null, and the template then prints "null"; it is used as given, without
     * errorSummary.
     */
    override fun invoke(): String =
        "Managed config update skipped: ${e.message}"
}
