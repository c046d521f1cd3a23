/*
 * Imports a configuration in the background, then hands the outcome to ImportResultHandler on the
 * main dispatcher. Kind 0 downloads text from a URL. Kind 1 passes the given string to
 * parseImport. Both branches parse the text, choose a file name (using a fallback when the parser
 * suggests none) and write the result through the activity's configurationRepository. Every
 * failure is caught in runCatching and delivered as a failed Result instead of being thrown.
 */
package app.ui

import app.chute.core.LinkFiles
import com.calreza.chute.ConfigurationSelectionActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

class ConfigImportCoroutine private constructor(
    @JvmField val kind: Int,
    @JvmField val activity: ConfigurationSelectionActivity,
    @JvmField val sourceUrl: String,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Argument order alone sets the kind. Activity first gives kind 1 (import the given string).
     * URL first gives kind 0 (download).
     */
    constructor(activity: ConfigurationSelectionActivity, sourceUrl: String) : this(1, activity, sourceUrl)

    constructor(sourceUrl: String, activity: ConfigurationSelectionActivity) : this(0, activity, sourceUrl)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                // Exceptions from URL parsing, the network read, config parsing or the file write
                // all become a failed Result.
                val result = runCatching {
                    val url = URL(sourceUrl)
                    // Reads the whole response into memory and decodes it as UTF-8.
                    val text = String(url.readBytes(), Charsets.UTF_8)
                    val parsed = ConfigurationSelectionActivity.parseConfiguration(
                        activity, text, LinkFiles.suggestName(sourceUrl, "Downloaded.conf"),
                    )
                    var content = parsed.content
                    val wireGuard = parsed.wireGuard
                    var name = parsed.suggestedName
                    // Used when the parser gives no name. The fallback also takes the WireGuard
                    // flag into account.
                    if (name == null) {
                        name = LinkFiles.fallbackName(sourceUrl, "Downloaded.conf", wireGuard)
                    }
                    // Only non-WireGuard content is prefixed with "#!MANAGED-CONFIG <url>"
                    // followed by a newline, so the source URL becomes the first line of the saved
                    // file.
                    if (!wireGuard) {
                        content = "#!MANAGED-CONFIG $sourceUrl\n$content"
                    }
                    val repository = activity.configurationRepository
                    val document = repository.writeConfiguration(repository.resolveFile(name), content, false)
                    // Kind 0 succeeds with a Triple (document, summary, details), while kind 1
                    // succeeds with a Pair. The handler's last argument also differs: 0 here, 2
                    // there.
                    Triple(document, ConfigurationSelectionActivity.summarize(activity, parsed), parsed.details)
                }
                // withContext suspends this coroutine until the handler has run on the main
                // dispatcher.
                withContext(Dispatchers.Main, ImportResultHandler(result, activity, null, 0))
            }
            else -> {
                val result = runCatching {
                    // In this branch sourceUrl is handed straight to parseImport and nothing is
                    // downloaded.
                    val parsed = ConfigurationSelectionActivity.parseImport(activity, sourceUrl, "Imported.conf")
                    var name = parsed.suggestedName
                    if (name == null) {
                        name = LinkFiles.defaultName("Imported.conf", parsed.wireGuard)
                    }
                    val repository = activity.configurationRepository
                    val document = repository.writeConfiguration(repository.resolveFile(name), parsed.content, false)
                    Pair(document, parsed)
                }
                withContext(Dispatchers.Main, ImportResultHandler(result, activity, null, 2))
            }
        }
    }
}
