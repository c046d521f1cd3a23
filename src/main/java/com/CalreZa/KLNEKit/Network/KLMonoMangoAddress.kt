/*
 * Carries a host, a port and an offset, all read-only once constructed.
 */
package com.CalreZa.KLNEKit.Network

internal class KLMonoMangoAddress(
    val host: String,
    val port: Int,
    val nextOffset: Int,
)
