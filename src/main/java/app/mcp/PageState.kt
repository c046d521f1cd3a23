package app.mcp

/**
 * State the MCP page renders from: the engine snapshot, the loaded configuration file
 * and the user's pending edits.
 */
internal data class McpPageState(
    val presentation: McpPresentation?,
    val engineRunning: Boolean,
    val fileLoaded: Boolean,
    val file: McpConfigurationFile?,
    val chuteProActive: Boolean,
    /** Whether the token is shown unmasked on the page. */
    val tokenRevealed: Boolean,
    /** Whether an enable/disable change is being applied. */
    val applying: Boolean,
    /** Pending user edits. */
    val pendingEnabled: Boolean?,
    val pendingMaskSecrets: Boolean?,
)
