/*
 * Stateless warning that the raw UDP transport is being rebuilt.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class RebindRawUDPWarning : () -> String {
    override fun invoke() = "[Tailscale] physical egress changed; rebuilding raw UDP transport"
}
