/*
 * Maps a numeric action id to one UI action on a ConfigurationSelectionActivity, so one callback
 * class can serve many buttons, dialogs and menu items. Most ids set or clear one of the
 * activity's observable states, which opens or closes a dialog or menu. Other ids activate, create
 * or import configurations, or start another screen. Invoke returns Unit for every id except 7,
 * which returns the Boolean result of the feature-access check.
 */
package app.ui

import android.content.ClipboardManager
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import app.convert.ImportUtils
import spinner.ErrorInfo
import spinner.MessageType
import app.util.countRules
import app.util.startActivityWithTransition
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import com.calreza.chute.WifiUploadActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConfigurationActionCallback(
    val activity: ConfigurationSelectionActivity,
    val actionId: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (actionId) {
            0 -> activity.statusMessage.value = null
            1 -> activity.statusMessage.value = null
            2 -> activity.renameTarget.value = null
            3 -> {
                val selectedFileName = activity.selectedConfigName.value
                // With no selection, id 3 does nothing.
                if (selectedFileName != null) {
                    // If the selected name matches no loaded configuration, selectedConfig is null
                    // and the file is activated without the size check.
                    val selectedConfig = activity.configurations.value.firstOrNull { it.fileName == selectedFileName }
                    // Very large rule sets ask for confirmation before they are applied.
                    if (selectedConfig != null && countRules(selectedConfig.configuration) > 20000) {
                        // This defers activation: a configuration with 20001 rules sets the
                        // warning, while one with exactly 20000 is activated at once.
                        activity.largeConfigWarning.value = selectedConfig
                    } else {
                        activity.activateConfiguration(selectedFileName)
                    }
                }
            }
            4 -> activity.deleteTarget.value = null
            5 -> activity.largeConfigWarning.value = null
            6 -> activity.shareTarget.value = null
            7 -> return activity.checkFeatureAccess(activity.getString(R.string.cfg_feature_additional_configurations))
            8 -> activity.detailsTarget.value = null
            // While input is being processed the dialog stays open, so dismissing it cannot hide a
            // submission that is still running.
            9 -> if (!activity.inputInProgress.value) {
                activity.inputDialogVisible.value = false
            }
            10 -> activity.submitInput(activity.inputText.value)
            11 -> activity.inputDialogVisible.value = true
            12 -> activity.errorDetails.value = null
            13 -> activity.infoDialogVisible.value = false
            14 -> {
                val createConfig = activity.statusMessage
                // When access is denied, nothing is created here.
                if (activity.checkFeatureAccess(activity.getString(R.string.cfg_feature_additional_configurations))) {
                    val configName = activity.configurationRepository.uniqueFileName("Untitled.conf")
                    // runCatching turns a save failure into a Result, so the failure becomes a
                    // FAIL message instead of escaping the click handler.
                    val savedConfig = runCatching {
                        // The starter text sets warning log level, one DIRECT proxy, a rule
                        // rejecting QUIC and a final rule sending everything else direct.
                        activity.configurationRepository.saveConfiguration(
                            configName,
                            "[General]\nloglevel = warning\n\n[Proxy]\nDIRECT = direct\n\n[Rule]\nPROTOCOL,QUIC,REJECT\nFINAL,DIRECT",
                            false,
                        )
                    }
                    if (savedConfig.isSuccess) {
                        // The new file becomes the selection before the list reloads.
                        activity.selectedConfigName.value = savedConfig.getOrThrow().fileName
                        activity.reloadConfigurations()
                        createConfig.value = ErrorInfo(MessageType.SUCCESS, activity.getString(R.string.cfg_configuration_created), 1.5f)
                    }
                    savedConfig.exceptionOrNull()?.let {
                        createConfig.value = ErrorInfo(MessageType.FAIL, activity.errorMessage(it), 3.0f)
                    }
                }
            }
            15 -> activity.licensePrompt.value = null
            16 -> activity.openDocumentLauncher.launch(arrayOf("*/*"), null)
            17 -> {
                val errorAlert = activity.statusMessage
                // getSystemService may return null. The safe-call chain also gives null when there
                // is no clip, the clip has no items, or the item has no text, and every one of
                // these shows the clipboard-empty message.
                val clipboard = activity.getSystemService(ClipboardManager::class.java)
                val clipText = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString()?.trim()
                if (clipText.isNullOrBlank()) {
                    errorAlert.value = ErrorInfo(MessageType.FAIL, activity.getString(R.string.cfg_clipboard_empty), 2.5f)
                } else {
                    // The checks run in order on the unwrapped text: managed links download as
                    // Downloaded.conf, other http URLs go to handleUrl, and anything else is
                    // imported as configuration text if feature access allows. The import task
                    // gets the original clipboard text, not the unwrapped form.
                    val unwrapped = ImportUtils.unwrapUrl(clipText)
                    when {
                        ImportUtils.isManagedConfig(unwrapped) -> activity.downloadConfiguration(unwrapped, "Downloaded.conf")
                        ImportUtils.isHttpUrl(unwrapped) -> activity.handleUrl(unwrapped)
                        activity.checkFeatureAccess(activity.getString(R.string.cfg_feature_importing_configuration)) -> {
                            // The infinite duration means the loading message has no timeout of
                            // its own while the import runs on the IO dispatcher.
                            errorAlert.value = ErrorInfo(MessageType.LOADING, activity.getString(R.string.cfg_importing_configuration), Float.POSITIVE_INFINITY)
                            activity.lifecycleScope.launch(Dispatchers.IO, block = ImportConfigurationTask(activity, clipText))
                        }
                    }
                }
            }
            18 -> activity.menuExpanded.value = true
            19 -> activity.infoDialogVisible.value = true
            20 -> {
                val task = fd.c_2(activity, ed.a_2()).b()
                val executor = n9.k_2.a
                // Two callbacks are registered on the same executor: ConfigSelectionHandler
                // wrapped in ConfigCallbackAdapter, and ConfigCallbacks with id 3.
                task.b(executor, ConfigCallbackAdapter(0, ConfigSelectionHandler(activity, 0)))
                task.a(executor, ConfigCallbacks(activity, 3))
            }
            21 -> activity.startActivityWithTransition(Intent(activity, WifiUploadActivity::class.java))
            22 -> activity.menuExpanded.value = false
            23 -> activity.optionsTarget.value = null
            24 -> {
                // The prompt is cleared before LicenseActivity opens, so it is not showing when
                // the user returns.
                activity.licensePrompt.value = null
                activity.startActivityWithTransition(Intent(activity, LicenseActivity::class.java))
            }
            // Id 25 matches 15. Any id not listed, such as 26 or -1, falls to the else branch and
            // clears the large-configuration warning, as 5 does.
            25 -> activity.licensePrompt.value = null
            else -> activity.largeConfigWarning.value = null
        }
        return Unit
    }
}
