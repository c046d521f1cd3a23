/*
 * Connection settings for a remote dashboard, turned into a base URL of scheme, host and port.
 */
package remote.dashboard

data class RemoteDashboardConnection(
    val host: String,
    val port: Int,
    val password: String,
    val useHttps: Boolean,
) {

    fun buildBaseUrl(): String {
        val scheme = if (useHttps) "https" else "http"
        val normalizedHost = host.trim().ifBlank { "127.0.0.1" }
        // A bare IPv6 host such as "::1" is bracketed, giving "[::1]", so the port colon stays
        // unambiguous.
        val hostPart = if (normalizedHost.contains(':') && !normalizedHost.startsWith("["))
            "[$normalizedHost]" else normalizedHost
        return "$scheme://$hostPart:$port"
    }

}
