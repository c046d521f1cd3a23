/*
 * Reduces the selected configuration file to an McpConfigurationFile, and yields null if no file
 * or configuration exists or if a step throws.
 */
package app.mcp

import app.util2.ManagedConfigMarker
import com.calreza.chute.mcp.McpActivity

suspend fun McpActivity.loadConfigurationFile(): McpConfigurationFile? = runCatching {
    val file = repository.loadSelectedConfiguration()
    val configuration = file?.configuration
    if (file == null || configuration == null) return@runCatching null
    val markers = ManagedConfigMarker.findManagedMarker(file.content)
    McpConfigurationFile(
        fileName = file.fileName,
        configured = configuration.externalMCPServer != null,
        maskSecrets = configuration.externalMCPMaskSecrets,
        subscription = markers != null && ManagedConfigMarker.hasNumericToken(
            markers
        )
    )
}.getOrNull()
