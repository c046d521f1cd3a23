/*
 * Formats the write-back failure for mismatched addresses only when invoked, joining both hosts as
 * given with an arrow.
 */
package com.CalreZa.KLNEKit.TUN.Core

class DidReceiveIncompatibleAddressLog(
    private val sourceHost: String,
    private val toHost: String
) : () -> String {
    override fun invoke(): String =
        "Failed to build UDP packet for TUN write-back: incompatible addresses " +
            sourceHost + " -> " + toHost
}
