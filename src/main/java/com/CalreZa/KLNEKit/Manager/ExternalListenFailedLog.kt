/*
 * Builds the failed communication listen message, with the host passed through redactedString at
 * limit 120 and the exception through errorSummary at 160.
 */
package com.CalreZa.KLNEKit.Manager

class ExternalListenFailedLog(
    private val configuredHost: String,
    private val port: Int,
    private val e: Exception
) : () -> String {
    override fun invoke() =
        "communication listen on ${KLLogManager.redactedString(configuredHost, 120)}:$port failed: " +
                KLLogManager.errorSummary(e, 160)
}
