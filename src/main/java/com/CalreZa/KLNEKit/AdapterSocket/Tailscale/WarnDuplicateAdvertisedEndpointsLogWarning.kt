/*
 * Builds the text of a warning that two netmap peers advertise the same public endpoint,
 * explaining the hole-punch effect and ways to separate them.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class WarnDuplicateAdvertisedEndpointsLogWarning(
    private val collision: KLTailscalePublicEndpointCollision
) : () -> String {
    override fun invoke(): String {
        val firstPeer = collision.firstPeer
        val secondPeer = collision.secondPeer
        val endpoint = collision.endpoint
        // The peers and the endpoint are concatenated using their string forms, so the output
        // depends on how those types render.
        return "[Tailscale] netmap peers " + firstPeer + " and " + secondPeer + " both advertise public endpoint " + endpoint + "; an inbound hole punch reaches only one peer, so the other may remain on DERP (give one node a distinct tailscaled --port, or enable UPnP/NAT-PMP on the shared router)"
    }
}
