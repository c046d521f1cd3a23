/*
 * Opens the text editor on the current configuration document. The content is re-rendered from the
 * structured draft if one exists, written to a new `.conf` file in the drafts directory, and its
 * path is passed to the editor. The editor is asked to return the draft, under the same
 * `DRAFT_PATH` key that `ImportResultCallback` reads from a returned result. A failure to write
 * the file is shown in `errorState`, and the editor is not opened.
 */
package app.ui

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityOptionsCompat
import app.converter.StructuredConfigurationDraft
import app.converter.SurgeConfigConverter
import app.editor.ConfigViewModel
import app.util.DraftFiles
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.ConfigurationTextEditorActivity
import app.chute.core.ChuteConfigurationDocument
import java.io.File
import java.util.UUID

class OpenTextEditorAction(val document: ChuteConfigurationDocument?, val activity: ConfigurationStructuredEditorActivity, val session: ConfigViewModel, val formatState: MutableState<StructuredConfigurationDraft>, val readOnly: Boolean, val displayNameState: MutableState<String>, val errorState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        val doc = document
        // With no document, the call does nothing.
        if (doc != null) {
            // Writes the current content to a transfer file that the text editor opens.
            val created = runCatching {
                    // When `hasConfigState` is true, the structured edits in `formatState` are
                    // merged into the text by `renderConfig`. Otherwise the unedited content is
                    // used.
                    val content = if (session.hasConfigState.value) SurgeConfigConverter.renderConfig(doc.content, formatState.value) else doc.content
                    val dir = DraftFiles.directory(activity).apply { mkdirs() }
                    // A random UUID name keeps each draft file separate from earlier ones still in
                    // the directory.
                    File(dir, "${UUID.randomUUID()}.conf").apply { writeText(content, Charsets.UTF_8) }
                }
            created.onSuccess { file ->
                val displayName = displayNameState.value
                // A blank display name falls back to the document's file name. The `readOnly` flag
                // is passed on to the editor unchanged.
                activity.textEditorLauncher.launch(Intent(activity, ConfigurationTextEditorActivity::class.java).putExtra("com.calreza.chute.extra.FILE_NAME", doc.fileName).putExtra("com.calreza.chute.extra.DISPLAY_NAME", if (displayName.isBlank()) doc.fileName else displayName).putExtra("com.calreza.chute.extra.DRAFT_PATH", file.absolutePath).putExtra("com.calreza.chute.extra.RETURN_DRAFT", true).putExtra("com.calreza.chute.extra.READ_ONLY", readOnly), ActivityOptionsCompat.makeSceneTransitionAnimation(activity))
            }
            val error = created.exceptionOrNull()
            // The error's message is shown, or `toString()` when the message is null.
            if (error != null) errorState.value = error.message ?: error.toString()
        }
    }
}
