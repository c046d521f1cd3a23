/*
 * Holds the MCP server connection details and renders them either as a shell command for the
 * claude CLI or as a JSON mcpServers block. Both renderers choose the real or the displayed client
 * token by maskSecrets, and both leave out the authorization header when that token is null or
 * empty.
 */
package app.mcp

import app.token.TokenState

data class McpConnection(
	val thisDevice: String,
	val otherDevices: String?,
	val token: TokenState?,
	val loopback: Boolean,
	val clientToken: String?,
	val shownClientToken: String?
) {
	fun toClaudeCommand(url: String, maskSecrets: Boolean): String {
		// Masked output uses shownClientToken, so these renderers then never emit clientToken.
		val token = if (maskSecrets) shownClientToken else clientToken
		val sb = StringBuilder("claude mcp add --transport http chute ")
		// Shell-quote the URL only when it holds characters outside the safe set.
		sb.append(if (url.any { it !in McpCommandFormat.unquotedSafe }) "'" + url.replace("'", "'\\''") + "'" else url)
		if (!token.isNullOrEmpty()) {
			sb.append(" --header ")
			val header = "Authorization: Bearer $token"
			// Characters unsafe inside double quotes force single-quoting.
			sb.append(
				if (header.any { it in McpCommandFormat.doubleQuoteUnsafe }) "'" + header.replace("'", "'\\''") + "'"
				else "\"" + header + "\""
			)
		}
		return sb.toString()
	}

	fun toJsonConfig(url: String, maskSecrets: Boolean): String {
		val token = if (maskSecrets) shownClientToken else clientToken
		val sb = StringBuilder("{\n  \"mcpServers\": {\n    \"chute\": {\n      \"type\": \"http\",\n      \"url\": ")
		// Gson turns the URL into a quoted, escaped JSON string literal.
		sb.append(McpCommandFormat.gson.toJson(url))
		if (!token.isNullOrEmpty()) {
			sb.append(",\n      \"headers\": {\n        \"Authorization\": ")
			sb.append(McpCommandFormat.gson.toJson("Bearer $token"))
			sb.append("\n      }")
		}
		sb.append("\n    }\n  }\n}")
		return sb.toString()
	}
}
