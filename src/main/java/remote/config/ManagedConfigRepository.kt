package remote.config

import app.configuration.ConfigurationManager
import app.ui3.buildManagedConfigUrl

class ManagedConfigRepository(
    private val baseUrl: String
) {
    private val client = RemoteConfigClient(baseUrl)

    /** Downloads a managed configuration and stores it locally. */
    suspend fun applyManagedConfig(
        document: RemoteConfigurationDocument,
        configurations: ConfigurationManager,
        confirmAdd: (Int) -> Boolean,
        localeRequiredMessage: String
    ): String {
        val existingConfigurations = configurations.listConfigurations()
        // A local file is this document's managed copy only if its first line has the marker and
        // equals the source line for this path.
        val existingManaged = existingConfigurations.firstOrNull { configuration ->
            configuration.content.lineSequence().firstOrNull()?.startsWith("#!MANAGED-CONFIG") == true &&
                configuration.content.lineSequence().first() ==
                baseUrl.buildManagedConfigUrl(document.path)
        }

        if (existingManaged == null) {
            // Confirmation is asked only when adding a new file, and a refusal throws.
            val total = existingConfigurations.size
            if (!confirmAdd(total)) {
                throw IllegalArgumentException(localeRequiredMessage)
            }
        }

        val payload = client.fetchConfiguration(document.path)
        val sourceLine = baseUrl.buildManagedConfigUrl(document.path)
        // A leading marker line from the server is replaced, so the first line is always the
        // source line the lookup above matches.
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

        // Reusing the existing name makes a refresh overwrite instead of duplicating.
        val targetFileName = existingManaged?.fileName ?: configurations.generateUniqueFileName(
            payload.fileName.ifBlank { document.resolveName() }
        )

        return configurations.saveConfiguration(targetFileName, processedPayload, false)
    }
}
