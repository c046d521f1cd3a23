package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Configuration advisory from a WireGuard peer value; the text is redacted and bounded. */
internal class ApplySurgeWireGuardPeerAdvisory(private val advisory: String) : () -> String {
    /**
     * Uses the same prefix and 192 limit as ResolveWireGuardPolicyAdvisory.
     */
    override fun invoke(): String = "Configuration advisory: ${KLLogManager.redactedString(advisory, 192)}"
}
