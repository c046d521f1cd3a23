package app.mcp

/** What the MCP status row says: the live server's state, or what the configuration file implies. */
enum class McpStatus { Running, NotListening, NotConfigured, StartsWithChute, Unknown }

/** Whether the server hides secrets from its clients; Unknown without a server or a file. */
enum class McpCredentialsState { Masked, NotMasked, Unknown }
