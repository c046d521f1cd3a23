/*
 * Plain value holder for a registration reply's flags, auth URL and error text.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleRegisterResponse(
    val machineAuthorized: Boolean,
    val authURL: String,
    val error: String,
    val nodeKeyExpired: Boolean
)
