package remote.dashboard

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonParser
import java.util.UUID

class ProfileStore(context: Context) {

    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "remote_dashboard_profiles",
        Context.MODE_PRIVATE,
    )

    fun loadProfiles(): List<RemoteDashboardProfile> {
        val raw = prefs.getString(KEY_PROFILES, null)
        if (raw == null || raw.isBlank()) {
            return emptyList()
        }
        // Malformed JSON or a non-array root drops every saved profile instead of throwing.
        val parsed = runCatching { JsonParser.parseString(raw).asJsonArray }.getOrNull() ?: return emptyList()
        return parsed.mapNotNull { item ->
            val entry = runCatching { item.asJsonObject }.getOrNull() ?: return@mapNotNull null
            val name = ProfileJsonCodec.readString(entry, "name").trim()
            val host = ProfileJsonCodec.readString(entry, "host").trim()
            val port = runCatching { entry.get("port")?.asInt }.getOrNull() ?: 0
            // Entries lacking a name, a host, or a port in 1..65535 are skipped, not repaired.
            if (name.isBlank() || host.isBlank() || port !in 1..65535) {
                return@mapNotNull null
            }
            RemoteDashboardProfile(
                id = ProfileJsonCodec.readString(entry, "id").ifBlank { UUID.randomUUID().toString() },
                name = name,
                host = host,
                port = port,
                secret = ProfileJsonCodec.readString(entry, "secret"),
                useHttps = runCatching { entry.get("useHttps")?.asBoolean }.getOrNull() ?: false,
            )
        }
    }

    fun saveProfiles(profiles: ArrayList<RemoteDashboardProfile>) {
        val encoded = ProfileJsonCodec.gson.toJson(profiles)
        prefs.edit().putString(KEY_PROFILES, encoded).apply()
    }

    companion object {
        private const val KEY_PROFILES = "profiles"
    }
}
