/*
 * Wraps a caller-supplied exit node message in the Tailscale prefix and the engine's control
 * server.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class DiagnoseUnusableExitNodeLogWarning(
    private val message: String,
    private val engine: KLTailscaleEngine
) : () -> String {
    override fun invoke(): String {
        return "[Tailscale] $message (control=${engine.controlServer})"
    }
}
