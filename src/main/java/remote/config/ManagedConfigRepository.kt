/*
 * Downloads configurations from one remote server and saves them through a
 * ConfigurationRepository, putting a marker first line built from the base URL and document path
 * at the top of each saved text. applyManagedConfig looks for a saved configuration whose first
 * line equals that marker and overwrites it. Otherwise it asks confirmAdd before creating a new
 * file with a unique name. importAll reports the server name, fetches the document list and
 * applies each document in turn. All network calls go through one RemoteConfigClient bound to the
 * same base URL.
 */
package remote.config

import app.transport.ConfigurationRepository
import app.util2.ManagedConfigMarker
import com.calreza.chute.R

class ManagedConfigRepository(
    private val baseUrl: String
) {
    private val client = RemoteConfigClient(baseUrl)

    /** Downloads a managed configuration and stores it locally. */
    suspend fun applyManagedConfig(
        document: RemoteConfigurationDocument,
        configurations: ConfigurationRepository,
        confirmAdd: (Int) -> Boolean,
        localeRequiredMessage: String
    ): String {
        val existingConfigurations = configurations.listConfigurations()
        // A match needs both the "#!MANAGED-CONFIG" prefix and exact equality with this base URL
        // and path's marker, so a configuration saved from another server or path is not taken as
        // this one.
        val existingManaged = existingConfigurations.firstOrNull { configuration ->
            configuration.content.lineSequence().firstOrNull()?.startsWith("#!MANAGED-CONFIG") == true &&
                configuration.content.lineSequence().first() ==
                ManagedConfigMarker.buildManagedMarker(baseUrl, document.path)
        }

        // Only new documents need confirmation. For example, with 3 saved configurations and no
        // match, confirmAdd(3) runs, and false aborts before any download.
        if (existingManaged == null) {
            val total = existingConfigurations.size
            if (!confirmAdd(total)) {
                throw IllegalArgumentException(localeRequiredMessage)
            }
        }

        val payload = client.fetchConfiguration(document.path)
        val sourceLine = ManagedConfigMarker.buildManagedMarker(baseUrl, document.path)
        // Any marker line the server sent is dropped and this source's marker is put in its place,
        // so the text has one leading marker. For example, "#!MANAGED-CONFIG x\nA=1" becomes the
        // marker, then "\nA=1".
        val processedPayload = payload.content.lines().let { lines ->
            buildString {
                append(sourceLine)
                append('\n')
                append(
                    if (lines.firstOrNull()?.startsWith("#!MANAGED-CONFIG") == true) {
                        lines.drop(1)
                    } else {
                        lines
                    }.joinToString("\n")
                )
            }
        }

        // Reusing the matched file name makes an update overwrite in place. A new file takes the
        // server's name, or resolveName() when that is blank, made unique by the repository.
        val targetFileName = existingManaged?.fileName ?: configurations.generateUniqueFileName(
            payload.fileName.ifBlank { document.resolveName() }
        )

        return configurations.saveConfiguration(targetFileName, processedPayload, false).fileName
    }

    /**
     * Downloads every configuration the server lists, reporting the server's name and then each
     * saved file name through [onStep].
     */
    suspend fun importAll(
        configurations: ConfigurationRepository,
        confirmAdd: (Int) -> Boolean,
        localeRequiredMessage: String,
        onStep: (String) -> Unit
    ): List<String> {
        // The server name is reported before any document is fetched, so onStep's first value is
        // never a file name.
        onStep(client.fetchServerInfo().name)
        val documents = client.fetchDocumentList()
        if (documents.isEmpty()) {
            throw RemoteConfigException("The remote repository is empty", R.string.cfg_remote_repository_empty)
        }
        // Documents are applied one after another. A failure in any document propagates and stops
        // the documents after it.
        return documents.map { document ->
            applyManagedConfig(document, configurations, confirmAdd, localeRequiredMessage).also(onStep)
        }
    }
}
