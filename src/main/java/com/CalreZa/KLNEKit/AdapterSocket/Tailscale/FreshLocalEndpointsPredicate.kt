/*
 * Wraps sock.isPublishableLocalEndpoint as a one-argument predicate over endpoint strings,
 * evaluated on each call.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class FreshLocalEndpointsPredicate(private val sock: KLTailscaleMagicSock): Function1<String, Boolean> {
    override fun invoke(p1: String) = sock.isPublishableLocalEndpoint(p1)
}
