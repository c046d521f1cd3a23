package com.CalreZa.KLNEKit.Control.MCP

// The outcome of running a tool: either a JSON object result or a human-readable error.
data class KLMCPToolResult(
    val objectValue: Map<String, Any?>? = null,
    val errorMessage: String? = null
) {

    // True iff this result is a tool-level error.
    val isError: Boolean
        get() = errorMessage != null

    companion object {
        // A JSON-object success result.
        fun objectOf(value: Map<String, Any?>): KLMCPToolResult {
            // Each factory sets exactly one field. A result built directly with both set counts as
            // an error.
            return KLMCPToolResult(objectValue = value)
        }

        // An error result carrying a human-readable `message`.
        fun error(message: String): KLMCPToolResult {
            return KLMCPToolResult(errorMessage = message)
        }
    }
}
