/*
 * Lazily builds the verbose line listing the resolved IPs joined by ", " and the host bounded to
 * 253.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class KLTunnelResolveDoneVerbose(
    private val orderedIPs: List<*>,
    private val host: String,
) : () -> String {
    override fun invoke(): String =
        "[RESOLVE] Done with IP: ${orderedIPs.joinToString(", ")} for: ${KLLogManager.boundedString(host, 253)}"
}
