/*
 * Stores remote dashboard profiles as one JSON array under a single key in private
 * SharedPreferences. Every save first reads the whole list through loadProfiles, then changes it
 * and writes it all back through saveProfiles, so reads drop invalid entries and later saves leave
 * them out. ProfileJsonCodec supplies the Gson instance for writing and the tolerant string reads
 * used when parsing.
 */
package remote.dashboard

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject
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
        // Text that is not a JSON array yields an empty list instead of an error.
        val parsed = runCatching { JsonParser.parseString(raw).asJsonArray }.getOrNull() ?: return emptyList()
        return parsed.mapNotNull { item ->
            val entry = runCatching { item.asJsonObject }.getOrNull() ?: return@mapNotNull null
            val name = ProfileJsonCodec.readString(entry, "name").trim()
            val host = ProfileJsonCodec.readString(entry, "host").trim()
            // A missing or non-numeric port becomes 0, and the range check below then drops the
            // entry.
            val port = runCatching { entry.get("port")?.asInt }.getOrNull() ?: 0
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
        // apply() writes asynchronously, and the in-memory preferences hold the new value straight
        // away.
        prefs.edit().putString(KEY_PROFILES, encoded).apply()
    }

    /** Saves [profile], replacing the saved one with the same id in place or appending it. */
    fun saveProfile(profile: RemoteDashboardProfile) {
        val saved = loadProfiles()
        // A replaced profile keeps its position in the list, and a new one goes at the end.
        val updated = if (saved.any { it.id == profile.id }) saved.map { if (it.id == profile.id) profile else it } else saved + profile
        saveProfiles(ArrayList(updated))
    }

    fun deleteProfile(id: String) {
        saveProfiles(ArrayList(loadProfiles().filter { it.id != id }))
    }

    companion object {
        private const val KEY_PROFILES = "profiles"
    }
}

/** The saved profiles' JSON: Gson for the list, and a string field read as "" when absent or not a string. */
internal object ProfileJsonCodec {
    val gson: Gson = Gson()

    fun readString(entry: JsonObject, key: String): String =
        runCatching { entry.get(key)?.takeIf { it.isJsonPrimitive }?.asString }.getOrNull().orEmpty()
}
