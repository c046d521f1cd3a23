package com.CalreZa.KLNEKit.Control.MCP

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Builds the configuration-rejected warning on demand, passing the reason through
 * KLLogManager.redactedString first.
 */
internal class KLMCPServerRejectedWarning(
    private val reason: String,
) : () -> String {
    override fun invoke(): String = "MCP server configuration rejected: ${KLLogManager.redactedString(reason, 200)}"
}
