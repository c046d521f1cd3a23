/*
 * Builds the text of a warning carrying a summary of health problems reported by control.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class SurfaceControlHealthLogWarning1(
    private val summary: String,
    private val engine: KLTailscaleEngine
) : () -> String {
    override fun invoke(): String {
        // The summary is inserted unchanged, with the control server read at invocation.
        return "[Tailscale] control reports health problems: $summary (control=${engine.controlServer})"
    }
}
