/*
 * Imports a configuration either by downloading it from a URL (kind 0) or by parsing supplied text
 * (any other kind), then stores it in the activity's repository. Any exception from download,
 * parsing or storage is captured in the Result instead of being thrown. The Result is then handed
 * to ConfigImportCoroutine on the main dispatcher, so failures reach the follow-up as well.
 */
package app.ui5

import com.calreza.chute.ConfigurationSelectionActivity
import app.chute.core.ConfigImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

suspend fun configImportJob(kind: Int, source: String, activity: ConfigurationSelectionActivity) {
    val result: Result<Any> = runCatching {
        when (kind) {
            0 -> {
                // Download a remote configuration; unconverted ones are marked as managed
                val configText = URL(source).readBytes().toString(Charsets.UTF_8)
                val normalized = ConfigurationSelectionActivity.importConfigFromFile(
                    activity,
                    configText,
                    ConfigImporter.lastPathSegmentOr(source, "Downloaded.conf"),
                )
                val suggestedName = normalized.suggestedName
                    ?: ConfigImporter.configFileName(source, "Downloaded.conf", normalized.converted)
                var content = normalized.content
                val converted = normalized.converted
                // For an unconverted download from source S, the stored text becomes the line
                // "#!MANAGED-CONFIG S" followed by the original content. Converted configurations
                // are stored without that line.
                if (!converted) {
                    content = "#!MANAGED-CONFIG $source\n$content"
                }
                // The repository's uniqueName adjusts the suggested name before addConfig stores
                // the text. Both branches pass false as the third argument.
                val doc = activity.configurationRepository.run { addConfig(uniqueName(suggestedName), content, false) }
                // The download branch yields a Triple of the stored document, its warnings and its
                // WireGuard data, while the text branch yields a Pair. The Result is typed Any so
                // both shapes fit.
                Triple(
                    doc,
                    ConfigurationSelectionActivity.buildImportWarnings(activity, normalized),
                    normalized.wireGuard,
                )
            }
            else -> {
                // Import configuration text
                val normalized = ConfigurationSelectionActivity.importConfigFromText(activity, source, "Imported.conf")
                val nm = normalized.suggestedName ?: ConfigImporter.normalizeFileName("Imported.conf", normalized.converted)
                val doc = activity.configurationRepository.run { addConfig(uniqueName(nm), normalized.content, false) }
                Pair(doc, normalized)
            }
        }
    }
    // The last argument maps kind 0 to 0 and every other kind to 2, selecting which follow-up
    // ConfigImportCoroutine runs.
    withContext(Dispatchers.Main, ConfigImportCoroutine(result, activity, null, if (kind == 0) 0 else 2))
}
