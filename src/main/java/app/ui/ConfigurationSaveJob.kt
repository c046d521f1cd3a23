/*
 * Saves an edited configuration after re-reading its text from disk. The outcome is one of three
 * paths: store a draft, stop to flag a running VPN, or persist the configuration and optionally
 * reload it. run reads on the IO dispatcher and drops the result if the editor changed meanwhile.
 * It writes every outcome into the shared MutableState holders the caller observes.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.MutableState
import app.chute.core.ChuteConfigurationDocument
import app.editor.ContentValidationViewModel
import app.ui3.DraftFiles
import app.ui3.parseManagedConfig
import app.vpn2.ChuteVpnController
import app.vpn2.RunState
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigurationSaveJob(
    private val editorSnapshot: ContentValidationViewModel,
    private val snapshotVersion: Long,
    private val originalText: String,
    private val activity: ConfigurationTextEditorActivity,
    private val serverConfig: ChuteConfigurationDocument?,
    private val forceReload: Boolean,
    private val runningState: MutableState<Boolean>,
    private val configPath: String,
    private val errorState: MutableState<Any?>,
    private val configState: MutableState<Any?>,
    private val pathState: MutableState<Any?>,
    private val pendingState: MutableState<Any?>
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // The read runs off the main thread and run resumes afterwards, which is why the
            // edit-time check must come right after it.
            val savedText = withContext(Dispatchers.IO) { ReadConfigTextJob(activity, configPath, null, 0).run(this) }
            // The editor content changed while the text was being read
            if (editorSnapshot.lastEditTime != snapshotVersion) {
                errorState.value = ""
                return
            }
            errorState.value = savedText
            // The job continues only when the re-read text equals the text it was created with;
            // any difference stops here, leaving that text in errorState.
            if (savedText != originalText) return
            if (activity.isDraftMode()) {
                val result = runCatching { DraftFiles.save(activity, activity.draftPath(), configPath) }
                if (result.isSuccess) {
                    activity.draftSaved = true
                    activity.setResult(-1, Intent().putExtra("com.calreza.chute.extra.DRAFT_PATH", activity.draftPath()))
                    activity.finishAfterTransition()
                }
                // A failure is reported by its message, or by toString when the message is null;
                // on success errorState keeps the saved text.
                result.exceptionOrNull()?.let { errorState.value = it.message ?: it.toString() }
                return
            }
            val config = serverConfig ?: return
            val selected = config.selected
            // Saving a selected configuration while the VPN is running needs forceReload; without
            // it, runningState is raised and nothing is saved.
            if (selected && ChuteVpnController.state.value.status == RunState.RUNNING && !forceReload) {
                runningState.value = true
                return
            }
            activity.configurationRepository.saveConfiguration(config.fileName, configPath, selected)
            // reloadConfiguration is called only when forceReload is true; its failure reports an
            // error and skips the parse below.
            if (forceReload && !ChuteVpnController.reloadConfiguration(activity)) {
                errorState.value = activity.getString(R.string.el_reload_failed)
                return
            }
            val parsed = parseManagedConfig(configPath)
            // A parsed result keeps the editor open with refreshed state, while null finishes the
            // activity with RESULT_OK.
            if (parsed != null) {
                configState.value = parsed
                pathState.value = configPath
            } else {
                activity.setResult(Activity.RESULT_OK)
                activity.finishAfterTransition()
            }
        } finally {
            // Placed in finally, so clearFlag runs after every early return and also when an
            // exception escapes.
            clearFlag(pendingState)
        }
    }
}
