/*
 * Deferred warning text naming the DERP region number and the health string it reported.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class HandleDERPHealthWarning(
    private val region: Int,
    private val health: String
) : () -> String {
    override fun invoke() = "[Tailscale] DERP relay region=" + region + " reports health: " + health
}
