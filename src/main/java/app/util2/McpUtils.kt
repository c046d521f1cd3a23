package app.util2

object McpUtils {
    /**
     * Only null and empty map to null. Whitespace-only values are returned as they are.
     */
    fun getNonBlankValue(key: String, map: Map<String, String>): String? =
        map[key].takeIf { !it.isNullOrEmpty() }

    fun buildMcpUrl(host: String, port: Int): String {
        val trimmedHost = host.substringAfter("[").substringBefore("]")
        val hostPart = if (trimmedHost.contains(':')) "[$trimmedHost]" else trimmedHost
        return "http://$hostPart:$port/mcp"
    }
}
