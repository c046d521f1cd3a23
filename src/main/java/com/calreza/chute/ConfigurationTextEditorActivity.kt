/*
 * Shows one configuration as editable text, either a saved configuration found by the FILE_NAME
 * extra or a draft file when RETURN_DRAFT is set. onCreate loads the text, derives a status line
 * and an edit permission, and passes them with the document to ConfigurationEditorScreen through a
 * ContentEditorViewModel. In draft mode the draft file is deleted when the activity finishes
 * unless draftSaved was set first. buildStatusText turns a validation result into the status line.
 */
package com.calreza.chute

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import app.transport.ConfigurationRepository
import app.util.DraftFiles
import app.editor.ContentEditorViewModel
import app.editor.ContentEditorViewModelFactory
import app.language.LocaleSettings
import editor.ConfigurationEditorScreen
import app.binding.ValidationResult

class ConfigurationTextEditorActivity : ComponentActivity() {
    lateinit var configurationRepository: ConfigurationRepository
    /**
     * Must be set to true before finishing in draft mode, or onDestroy deletes the draft file.
     */
    var draftSaved: Boolean = false

    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    fun draftPath(): String {
        return intent.getStringExtra("com.calreza.chute.extra.DRAFT_PATH").orEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configurationRepository = ConfigurationRepository(this)

        val initialFileName = intent.getStringExtra("com.calreza.chute.extra.FILE_NAME").orEmpty()
            .takeIf { !it.isBlank() }
        val document = initialFileName?.let { fileName ->
            configurationRepository.listConfigurations().firstOrNull { it.fileName == fileName }
        }
        // Draft mode reads the draft as UTF-8 and ignores the document. Otherwise a missing
        // document fails with the localized "missing configuration" message.
        val content = if (shouldReturnDraft()) {
            runCatching { DraftFiles.resolveDraft(this, draftPath()).readText(Charsets.UTF_8) }
        } else {
            runCatching {
                require(document != null) { getString(R.string.editor_missing_configuration) }
                document.content
            }
        }
        val contentText = content.getOrDefault("")
        // A load error shows its message. Draft mode with no error shows an empty status, because
        // a draft has no stored validity.
        val validationError = content.exceptionOrNull().let { error ->
            if (error != null) {
                error.message ?: error.toString()
            } else if (shouldReturnDraft() || document == null) {
                ""
            } else if (document.isValid) {
                getString(R.string.editor_valid_configuration)
            } else {
                document.errorSummary().ifBlank { document.parseError.orEmpty() }
            }
        }
        val viewModel = ViewModelProvider(
            viewModelStore,
            ContentEditorViewModelFactory(contentText, validationError),
            defaultViewModelCreationExtras,
        )[ContentEditorViewModel::class]
        // Editing is blocked whenever loading failed, so the user never edits the empty fallback
        // text as if it were the file.
        val canEdit = !content.isFailure && (shouldReturnDraft() || document != null)
        // The title prefers DISPLAY_NAME, then the found document's name, then the raw FILE_NAME
        // extra, which may itself be empty.
        val configName = intent.getStringExtra("com.calreza.chute.extra.DISPLAY_NAME").orEmpty()
            .ifBlank {
                document?.fileName ?: intent.getStringExtra("com.calreza.chute.extra.FILE_NAME").orEmpty()
            }

        enableEdgeToEdge()
        setContent {
            ConfigurationEditorScreen(
                viewModel, this@ConfigurationTextEditorActivity, contentText,
                validationError, canEdit, document, configName,
            )
        }
    }

    override fun onDestroy() {
        // isFinishing is false for a rotation, so a configuration change keeps the draft; only a
        // real finish deletes it.
        if (isFinishing && shouldReturnDraft() && !draftSaved) {
            DraftFiles.discardDraft(this, draftPath())
        }
        super.onDestroy()
    }

    fun shouldReturnDraft(): Boolean {
        return intent.getBooleanExtra("com.calreza.chute.extra.RETURN_DRAFT", false)
    }

    companion object {
        /**
         * A parse error wins over line errors, and line errors win over advisories. For example,
         * 10 error lines show only the first 8 as "L3: message" lines, and a null message leaves
         * just "L3: ". Warnings alone give the count-based "valid with warnings" text.
         */
        internal fun buildStatusText(
            activity: ConfigurationTextEditorActivity,
            result: ValidationResult,
        ): String {
            return when {
                result.parseErrorDescription != null -> result.parseErrorDescription
                result.errorLines.isNotEmpty() -> result.errorLines.take(8).joinToString("\n") { finding ->
                    "L${finding.lineNum}: ${finding.error.orEmpty()}"
                }
                result.advisoryLines.isNotEmpty() ->
                    activity.getString(R.string.editor_valid_with_warnings, result.advisoryLines.size)
                else -> activity.getString(R.string.editor_valid_configuration)
            }
        }
    }
}
