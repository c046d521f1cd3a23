package app.mcp

/**
 * State the MCP page renders from: the engine snapshot, the loaded configuration file
 * and the user's pending edits.
 */
data class PageState(
    val presentation: McpPresentation? = null,
    val engineRunning: Boolean = false,
    val fileLoaded: Boolean = false,
    val file: McpConfigurationFile? = null,
    val chuteProActive: Boolean = false,
    /** Whether the token is shown unmasked on the page. */
    val tokenRevealed: Boolean = false,
    /** Whether an enable/disable change is being applied. */
    val applying: Boolean = false,
    /** Pending user edits. */
    val pendingEnabled: Boolean? = null,
    val pendingMaskSecrets: Boolean? = null,
)
