/*
 * Info line naming one aged-out STUN endpoint exactly as given.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class PruneStaleSTUNEndpointsInfo(private val ep: String) : () -> String {
    override fun invoke(): String = "[Tailscale] STUN endpoint aged out: $ep"
}
