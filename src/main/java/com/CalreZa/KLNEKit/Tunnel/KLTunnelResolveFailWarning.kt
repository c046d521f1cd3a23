/*
 * Lazily builds the warning for a host whose IP resolution failed, host bounded to 253.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class KLTunnelResolveFailWarning(
    private val host: String,
) : () -> String {
    override fun invoke(): String = "[RESOLVE] Fail resolve IP for ${KLLogManager.boundedString(host, 253)}"
}
