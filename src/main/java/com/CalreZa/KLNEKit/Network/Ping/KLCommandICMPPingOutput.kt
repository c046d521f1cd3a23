/*
 * Immutable pair of an integer exit code and captured output text.
 */
package com.CalreZa.KLNEKit.Network.Ping

data class KLCommandICMPPingOutput(
    val exitCode: Int,
    val output: String,
)
