/*
 * Data class that names one endpoint string and the two peer strings tied to it.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscalePublicEndpointCollision(
    val endpoint: String,
    val firstPeer: String,
    val secondPeer: String
)
