/*
 * Builds the text of a warning for a recoverable registration failure, with the control server,
 * error code and detail.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class StartControlConnectionLambda69LogWarning(
    private val engine: KLTailscaleEngine,
    private val e: KLTailscaleRegistrationError,
    private val detail: String
) : () -> String {
    override fun invoke(): String {
        // controlCode is interpolated as is, so a null value would print as "null".
        return "[Tailscale] registration failed recoverably (control=${engine.controlServer}, code=${e.controlCode}): $detail"
    }
}
