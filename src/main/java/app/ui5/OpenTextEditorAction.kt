/*
 * Hands the configuration being edited to the text editor screen through a temporary file. In
 * structured mode, invoke renders the text from the document content and the draft after an MCP
 * port check; otherwise it uses the stored content. It writes that text to a new file under the
 * cache directory and launches the editor with the file path and flags as intent extras. Any
 * exception along the way, from the check, the rendering or the write, ends up in errorMessage and
 * nothing is launched.
 */
package app.ui5

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityOptionsCompat
import app.converter.StructuredConfigurationDraft
import app.converter.SurgeConfigConverter
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.R
import com.calreza.chute.config.editor.ConfigurationEditorSessionViewModel
import app.chute.core.ChuteConfigurationDocument
import java.io.File
import java.util.UUID
import net.elrara.HostPortUtils

// Writes the current configuration to a draft file in the cache and opens it in the text editor.
internal class OpenTextEditorAction(
    private val document: ChuteConfigurationDocument?,
    private val activity: ConfigurationStructuredEditorActivity,
    private val viewModel: ConfigurationEditorSessionViewModel,
    private val sessionState: MutableState<StructuredConfigurationDraft>,
    private val readOnly: Boolean,
    private val displayName: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // When no document is loaded, the action does nothing and sets no error.
        val configurationDocument = document ?: return
        runCatching {
            val content =
                if (viewModel.structuredMode.value) {
                    val draft = sessionState.value
                    // When MCP is enabled, the endpoint's port must be from 1 to 65535; otherwise check
                    // throws with the localized message, which onFailure shows.
                    check(!draft.mcpEnabled || HostPortUtils.isValidPort(HostPortUtils.getPort(draft.mcpPort))) {
                        // This message is only built when the check fails.
                        activity.getString(R.string.ef_ec_mcp_port_invalid)
                    }
                    SurgeConfigConverter.renderConfig(configurationDocument.content, sessionState.value)
                } else {
                    configurationDocument.content
                }
            // The result of mkdirs is not checked. If the folder is still missing, writeText
            // throws and onFailure reports it.
            val draftDirectory = File(activity.cacheDir, "configuration-editor-transfer").apply { mkdirs() }
            // A random UUID name gives each open its own file, so an earlier draft in this folder
            // is never overwritten.
            val draftFile = File(draftDirectory, "${UUID.randomUUID()}.conf")
            draftFile.writeText(content, Charsets.UTF_8)
            draftFile
        }.onSuccess { draftFile ->
            val intent = Intent(activity, ConfigurationTextEditorActivity::class.java)
                .putExtra("com.calreza.chute.extra.FILE_NAME", configurationDocument.fileName)
                .putExtra(
                    "com.calreza.chute.extra.DISPLAY_NAME",
                    displayName.value.ifBlank { configurationDocument.fileName },
                )
                .putExtra(
                    "com.calreza.chute.extra.DRAFT_PATH",
                    draftFile.absolutePath,
                )
                .putExtra("com.calreza.chute.extra.RETURN_DRAFT", true)
                .putExtra("com.calreza.chute.extra.READ_ONLY", readOnly)
            // The editor starts through the activity's certificatePickerLauncher with a scene
            // transition. DISPLAY_NAME falls back to the file name when the typed name is blank,
            // so "  " becomes the file name.
            activity.certificatePickerLauncher.launch(
                intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity),
            )
        }.onFailure { error ->
            errorMessage.value = error.message ?: error.toString()
        }
    }
}
