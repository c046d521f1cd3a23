package com.CalreZa.KLNEKit.Control.MCP

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Builds the listen-failure warning on demand, passing the formatted host through
 * KLLogManager.redactedString before the port.
 */
internal class KLMCPServerListenFailedWarning(
    private val host: String,
    private val port: Int,
) : () -> String {
    override fun invoke(): String =
        "MCP server failed to listen on ${KLLogManager.redactedString(KLMCPServer.urlHost(host), 160)}:$port"
}
