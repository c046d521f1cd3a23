/*
 * Carries a server key pin outcome: status, optional key hex, persisted flag, optional warning.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleServerKeyPinResult(
	val status: KLTailscaleServerKeyPinStatus,
	val serverKeyHex: String?,
	val persisted: Boolean,
	val warning: String? = null,
)
