package update

import com.google.gson.JsonObject
import com.google.gson.JsonParser

// This build's version code (the app reports itself as "0.6.0 (95)").
private const val CURRENT_VERSION_CODE = 95

/**
 * The app's update check: reads the release manifest from the URL kept in the update settings
 * ([store], key `update_manifest_url`), decodes it and hands back the release when it is newer than
 * this build. [languageTag] gives the user's language, which picks the release notes when the
 * manifest carries them per language.
 */
class JsonDecoder(
    private val store: SelectedConfigStore,
    private val languageTag: () -> Any,
) {
    /**
     * The newer release, or null when this build is current. Unless [force]d (the user asked), a
     * release the user chose to skip is not offered again. A missing URL, a failed request or a
     * malformed manifest throws.
     */
    suspend fun checkForUpdate(force: Boolean): UpdateInfo? {
        val url = store.settings.getString("update_manifest_url", null)?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("No update manifest URL is set")
        val release = decode(fetchManifestText(url))
        if (release.versionCode <= CURRENT_VERSION_CODE) return null
        if (!force && store.settings.getInt("skipped_version_code", 0) == release.versionCode) return null
        return release
    }

    /** Decodes the manifest: a version code and download URL are required, a digest must be lowercase SHA-256. */
    fun decode(text: String): UpdateInfo {
        val manifest = JsonParser.parseString(text).asJsonObject
        val versionCode = JsonParsing.intOrNull(manifest.get("versionCode"))
            ?: throw IllegalArgumentException("The update manifest has no versionCode")
        val downloadUrl = JsonParsing.stringOrNull(manifest.get("downloadUrl"))?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("The update manifest has no downloadUrl")
        val sha256 = JsonParsing.stringOrNull(manifest.get("sha256")).orEmpty()
        if (sha256.isNotEmpty() && !JsonParsing.sha256Regex.matches(sha256)) {
            throw IllegalArgumentException("The update manifest's sha256 is not a SHA-256 digest")
        }
        return UpdateInfo(
            versionCode,
            JsonParsing.stringOrNull(manifest.get("versionName")).orEmpty(),
            downloadUrl,
            sha256,
            JsonParsing.stringOrNull(manifest.get("publishedAt")).orEmpty(),
            releaseNotes(manifest),
            manifest.get("mandatory")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
        )
    }

    // Release notes are text, or an object of texts keyed by language tag ("zh-CN", "zh", "en"...):
    // the user's full tag wins, then the bare language, then the first entry.
    private fun releaseNotes(manifest: JsonObject): String {
        val notes = manifest.get("releaseNotes")
        if (notes == null || !notes.isJsonObject) return JsonParsing.stringOrNull(notes).orEmpty()
        val texts = notes.asJsonObject
        val tag = languageTag().toString()
        return JsonParsing.stringOrNull(texts.get(tag))
            ?: JsonParsing.stringOrNull(texts.get(tag.substringBefore('-')))
            ?: texts.entrySet().firstNotNullOfOrNull { JsonParsing.stringOrNull(it.value) }
            ?: ""
    }
}
