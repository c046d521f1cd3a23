package app.mcp

/**
 * Engine snapshot the MCP page renders from. `bind`/`port` are the parsed listen endpoint;
 * the connect URLs are derived from them.
 */
data class McpPresentation(
    val running: Boolean,
    /** The start policy the engine reports (`configured`). */
    val configured: Boolean,
    val bind: String?,
    val port: Int?,
    val loopback: Boolean,
    val url: String?,
    val lanUrl: String?,
    val token: String?,
    val anonymous: Boolean,
    /** The `mask_secrets` value the engine reports; null when it reports none. */
    val maskSecrets: Boolean?,
    val error: String?,
)
