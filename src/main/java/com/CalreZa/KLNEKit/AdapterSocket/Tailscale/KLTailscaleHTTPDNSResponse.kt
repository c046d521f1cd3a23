/*
 * Pairs a completion flag with optional body bytes; data-class equality compares the array by
 * reference, not by content.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleHTTPDNSResponse(
    val complete: Boolean,
    val body: ByteArray?,
)
