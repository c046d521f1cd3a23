/*
 * Builds the text of a warning naming DNS configuration features the client ignores, tagged with
 * the engine's control server.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class ApplyNetmapSnapshotLogWarning(
    private val dnsUnsupported: String,
    private val engine: KLTailscaleEngine
) : () -> String {
    override fun invoke(): String {
        // engine.controlServer is read each time this runs, not captured at construction.
        return "[Tailscale] DNSConfig contains features this client ignores ($dnsUnsupported); names that depend on them will not resolve through the tailnet (control=${engine.controlServer})"
    }
}
