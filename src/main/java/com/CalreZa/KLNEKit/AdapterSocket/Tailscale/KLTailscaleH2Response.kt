/*
 * Holds a finished HTTP/2 response: status text, body bytes and decoded headers.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleH2Response(
    val status: String,
    val body: ByteArray,
    val headers: Map<String, String>,
)
