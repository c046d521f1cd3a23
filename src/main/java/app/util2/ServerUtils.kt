package app.util2

import android.content.Context
import config.SettingsStore
import com.CalreZa.KLNEKit.Manager.KLRunManager

/** 应用级 Context */
@JvmField
@Volatile
var appContext: Context? = null

/** Maps blank and wildcard addresses to the loopback address. */
fun normalizeHost(host: String?): String {
    val trimmed = host?.trim().orEmpty()
    return when {
        trimmed.isEmpty() -> "127.0.0.1"
        trimmed == "0.0.0.0" || trimmed == "::" || trimmed == "[::]" -> "127.0.0.1"
        else -> trimmed
    }
}

/** Collects "user:password" entries and splits each at its first colon. */
fun buildAuthEntries(settings: SettingsStore?): List<Pair<String, String>> {
    // Any failure while reading the runtime configuration yields no runtime entries.
    val runtimeUsers = runCatching { KLRunManager.getCurrentConfiguration().authArray }.getOrDefault(emptyList())
    val legacyUser = runCatching { settings?.let { "${it.localProxyUsername}:${it.localProxyPassword}" } }.getOrNull()
    return (
        runtimeUsers
            .plus(listOfNotNull(legacyUser))
            .mapNotNull { entry ->
                val separatorIndex = entry.indexOf(':')
                // Entries with no colon, an empty user or an empty password are dropped, and
                // "u:p:q" becomes ("u", "p:q").
                if (separatorIndex <= 0 || separatorIndex == entry.lastIndex) return@mapNotNull null
                entry.substring(0, separatorIndex) to entry.substring(separatorIndex + 1)
            }
    ).distinct()
}
