/*
 * Pairs a failure sub-type with a summary, compared by value as a data class.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleAuthFailureReport(
    val subType: String,
    val summary: String
)
