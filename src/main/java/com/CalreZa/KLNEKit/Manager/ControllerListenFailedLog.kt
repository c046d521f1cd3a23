package com.CalreZa.KLNEKit.Manager

// The host is redacted; the error is logged as a summary.
class ControllerListenFailedLog(
    private val label: String,
    private val host: String,
    private val port: Int,
    private val e: Exception
) : () -> String {
    /**
     * Example: label "HTTP" and port 8080 give "HTTP listen on <host>:8080 failed: <summary>".
     */
    override fun invoke() =
        "$label listen on ${KLLogManager.redactedString(host, 120)}:$port failed: " +
                KLLogManager.errorSummary(e, 160)
}
