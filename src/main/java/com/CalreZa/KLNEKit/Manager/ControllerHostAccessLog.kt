package com.CalreZa.KLNEKit.Manager

class ControllerHostAccessLog(private val configuredHost: String) : () -> String {
    /**
     * The host goes through redactedString with 120, and the message says binding falls back to
     * 127.0.0.1.
     */
    override fun invoke() =
        "external-controller-access host ${KLLogManager.redactedString(configuredHost, 120)} " +
                "requires allow-wifi-access=true, binding to 127.0.0.1"
}
