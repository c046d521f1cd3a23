package app.util2

import app.chute.license.SessionRepository
import app.chute.license.SessionsComponent
import app.chute.license.SessionsComponentImpl
import net.elrara.AppInstance

object McpUtils {
    /**
     * The repository is looked up once, then refreshed only when ready. Any exception is
     * swallowed, so a failed lookup is retried on the next call.
     */
    fun ensureSharedSession() {
        try {
            if (!::sharedSessionRepository.isInitialized) {
                val app = AppInstance.getInstance()
                app.ensureValid()
                sharedSessionRepository =
                    (app.components.get(SessionsComponent::class.java) as SessionsComponentImpl)
                        .sessionRepository.get() as SessionRepository
            }
            if (sharedSessionRepository.isReady) {
                sharedSessionRepository.refresh()
                return
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Only null and empty map to null. Whitespace-only values are returned as they are.
     */
    fun getNonBlankValue(key: String, map: Map<String, String>): String? =
        map[key].takeIf { !it.isNullOrEmpty() }

    lateinit var sharedSessionRepository: SessionRepository

    fun buildMcpUrl(host: String, port: Int): String {
        val trimmedHost = host.substringAfter("[").substringBefore("]")
        val hostPart = if (trimmedHost.contains(':')) "[$trimmedHost]" else trimmedHost
        return "http://$hostPart:$port/mcp"
    }
}
