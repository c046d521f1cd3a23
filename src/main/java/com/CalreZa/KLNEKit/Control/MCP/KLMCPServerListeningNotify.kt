package com.CalreZa.KLNEKit.Control.MCP

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Builds the listening notice on demand; a null actualPort appears as the text "null" after the
 * host.
 */
internal class KLMCPServerListeningNotify(
    private val host: String,
    private val actualPort: Int?,
) : () -> String {
    override fun invoke(): String = "MCP server listening on ${KLLogManager.redactedString(KLMCPServer.urlHost(host), 160)}:$actualPort"
}
