/*
 * Carries the status line of the upgrade response and the bytes kept after its header.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class UpgradeResult(
    val statusLine: String,
    val leftover: ByteArray
)
