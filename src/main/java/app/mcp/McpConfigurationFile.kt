/*
 * Summary of one loaded configuration file, built by loadConfigurationFile.
 */
package app.mcp

data class McpConfigurationFile(
	val fileName: String,
	val configured: Boolean,
	val maskSecrets: Boolean,
	val subscription: Boolean
)
