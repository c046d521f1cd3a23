package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** WireGuard policy section advisory, redacted and bounded before logging. */
internal class ResolveWireGuardPolicyAdvisory(private val advisory: String) : () -> String {
    /**
     * Same wording and 192 limit as ApplySurgeWireGuardPeerAdvisory.
     */
    override fun invoke(): String = "Configuration advisory: ${KLLogManager.redactedString(advisory, 192)}"
}
