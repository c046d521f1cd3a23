/*
 * Stateless message that raw UDP was not opened for lack of network.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class ReplaceRawUDPDeveloper : () -> String {
    override fun invoke() = "[Tailscale] raw UDP transport not opened: there is no network"
}
