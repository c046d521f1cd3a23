package com.CalreZa.KLNEKit.Control.MCP

/**
 * Builds, on demand, the log warning for an MCP server running without authentication.
 */
internal class KLMCPServerAuthWarning : () -> String {
    override fun invoke(): String =
        "MCP server is serving without authentication (external-http-secret = none): any process on this device can drive the engine through it"
}
