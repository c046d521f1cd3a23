/*
 * Lazily builds the verbose line for a host with no optimistic DNS, host bounded to 253.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class KLTunnelNoOptimisticDnsVerbose(
    private val host: String,
) : () -> String {
    override fun invoke(): String = "No optimistic DNS for: ${KLLogManager.boundedString(host, 253)}"
}
