/*
 * Dispatches one UI action, chosen by actionId, against the state holders of
 * ConfigurationSelectionActivity. Most ids only clear or set a single dialog, sheet, menu, target
 * or notice value. Others select a configuration, create a starter configuration, import from the
 * clipboard, start a scan or launch another activity. Creating a configuration runs inline under
 * runCatching, while clipboard-text import runs on Dispatchers.IO and posts its result back on
 * Dispatchers.Main. Every invocation returns Unit except id 7, which returns the result of
 * canAddConfiguration.
 */
package app.ui5

import android.content.ClipboardManager
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import app.converter.isHttpUrl
import app.converter.isShareLinkText
import app.converter.unwrapShareLink
import app.license.launchLicenseActivity
import app.support.contentSize
import app.support.launchActivity
import app.ui2.NoticeMessage
import app.ui2.NoticeType
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import com.calreza.chute.WifiUploadActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Handles the configuration selection action. */
class ConfigurationSelectionAction(private val activity: ConfigurationSelectionActivity, private val actionId: Int) : () -> Any {
    override fun invoke(): Any {
        val a = activity
        // Actions 0 and 1 behave the same, as do 15 and 25. Action 5 and the else branch both
        // clear the large-configuration warning.
        when (actionId) {
            0 -> {
                a.notice.value = null
            }
            1 -> {
                a.notice.value = null
            }
            2 -> {
                a.messageDialog.value = null
            }
            3 -> {
                // Nothing happens when no configuration is selected. A selected name that is
                // missing from the loaded list skips the size check and is selected directly.
                val configurationFileName = a.selectedConfigurationName.value
                if (configurationFileName != null) {
                    val configurationItem = a.configurations.value.firstOrNull { it.fileName == configurationFileName }
                    // Large configurations ask for confirmation before they are selected.
                    if (configurationItem != null && contentSize(configurationItem.content) > 20000) {
                        // For example, content sized 25000 exceeds 20000, so the item is stored
                        // here and selectConfiguration is not called. Action 5 or the else branch
                        // clears it again.
                        a.largeConfigurationWarning.value = configurationItem
                    } else {
                        a.selectConfiguration(configurationFileName)
                    }
                }
            }
            4 -> {
                a.renameTarget.value = null
            }
            5 -> {
                a.largeConfigurationWarning.value = null
            }
            6 -> {
                a.deleteTarget.value = null
            }
            7 -> {
                val title = a.getString(R.string.cfg_feature_additional_configurations)
                // The caller receives the canAddConfiguration result for the
                // additional-configurations feature instead of Unit.
                return a.canAddConfiguration(title)
            }
            8 -> {
                a.shareTarget.value = null
            }
            9 -> {
                // The URL dialog cannot be closed while a download is in progress.
                if (a.isDownloading.value.not()) a.showUrlDialog.value = false
            }
            10 -> a.showUrlDialog.value = true
            11 -> a.downloadFromUrl(a.urlInput.value)
            12 -> {
                a.infoTarget.value = null
            }
            13 -> {
                a.showImportSheet.value = false
            }
            14 -> {
                val title = a.getString(R.string.cfg_feature_additional_configurations)
                if (a.canAddConfiguration(title)) {
                    // Untitled.conf is only the base name passed to the repository. The name that
                    // gets selected comes from the file the repository returns.
                    val fileName = a.configurationRepository.availableFileName("Untitled.conf")
                    // Only createConfiguration is guarded here. A failure becomes a three-second
                    // FAIL notice whose text comes from errorMessage.
                    runCatching {
                        a.configurationRepository.createConfiguration(
                            fileName,
                            "[General]\nloglevel = warning\n\n[Proxy]\nDIRECT = direct\n\n[Rule]\nPROTOCOL,QUIC,REJECT\nFINAL,DIRECT",
                            false,
                        )
                    }.onSuccess { file ->
                        a.selectedConfigurationName.value = file.fileName
                        // The selection is set before the list is refreshed, and a short success
                        // notice follows.
                        a.refreshConfigurations()
                        a.notice.value = NoticeMessage(NoticeType.SUCCESS, a.getString(R.string.cfg_configuration_created), autoDismissAfterSeconds = 1.5f)
                    }.onFailure { error ->
                        a.notice.value = NoticeMessage(NoticeType.FAIL, a.errorMessage(error), autoDismissAfterSeconds = 3f)
                    }
                }
            }
            15 -> {
                a.licenseAlert.value = null
            }
            16 -> {
                a.openDocumentLauncher.launch(arrayOf("*/*"))
            }
            17 -> {
                // Each step is null-safe. A missing clipboard service, no clip, or a clip with
                // zero items all end as null text.
                val text = (a.getSystemService(ClipboardManager::class.java)?.primaryClip)
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.coerceToText(a)
                    ?.toString()
                    ?.trim()
                if (text.isNullOrBlank()) {
                    a.notice.value = NoticeMessage(NoticeType.FAIL, a.getString(R.string.cfg_clipboard_empty), autoDismissAfterSeconds = 2.5f)
                } else {
                    // Share-link text is checked first and an HTTP URL second. Anything else is
                    // treated as configuration content and goes through the add-configuration
                    // check.
                    val unwrapped = text.unwrapShareLink()
                    when {
                        unwrapped.isShareLinkText() -> a.importShareLink(unwrapped, "Downloaded.conf")
                        unwrapped.isHttpUrl() -> a.importFromDownloadLink(unwrapped)
                        else -> {
                            val title = a.getString(R.string.cfg_feature_importing_configuration)
                            if (a.canAddConfiguration(title)) {
                                // With an infinite auto-dismiss, the loading notice stays until
                                // the coroutine replaces it with a success or failure notice.
                                a.notice.value =
                                    NoticeMessage(
                                        NoticeType.LOADING,
                                        a.getString(R.string.cfg_importing_configuration),
                                        autoDismissAfterSeconds = Float.POSITIVE_INFINITY,
                                    )
                                a.lifecycleScope.launch(Dispatchers.IO) {
                                    // The trimmed clipboard text is imported, not the unwrapped
                                    // form.
                                    runCatching { a.configurationRepository.importConfiguration(text) }
                                        .onSuccess {
                                            // State holders are updated on the main dispatcher
                                            // once the IO work finishes.
                                            withContext(Dispatchers.Main) {
                                                a.selectedConfigurationName.value = it.fileName
                                                a.refreshConfigurations()
                                                a.notice.value = NoticeMessage(NoticeType.SUCCESS, a.getString(R.string.cfg_configuration_imported), autoDismissAfterSeconds = 1.5f)
                                            }
                                        }
                                        .onFailure { error ->
                                            withContext(Dispatchers.Main) {
                                                a.notice.value = NoticeMessage(NoticeType.FAIL, a.errorMessage(error), autoDismissAfterSeconds = 3f)
                                            }
                                        }
                                }
                            }
                        }
                    }
                }
            }
            18 -> {
                a.showMenu.value = true
            }
            19 -> {
                a.showImportSheet.value = true
            }
            20 -> {
                // Start scanning and attach the result and failure listeners.
                val scanTask = cd.c_2(a, bd.a_2()).b()
                val onScanned = ConfigurationSelectionCallback(a, 0)
                scanTask.b(k9.k_2.a, onScanned)
                scanTask.a(k9.k_2.a, ConfigurationSelectionFailureListener(a, 3))
            }
            21 -> {
                launchActivity(a, Intent(a, WifiUploadActivity::class.java))
            }
            22 -> {
                a.showMenu.value = false
            }
            23 -> {
                a.contextMenuTarget.value = null
            }
            24 -> {
                a.licenseAlert.value = null
                // The alert is dismissed before the license activity opens, with "alert" and
                // "type_0" passed to it.
                launchLicenseActivity(a, "alert", "type_0")
            }
            25 -> {
                a.licenseAlert.value = null
            }
            else -> {
                // Any unlisted actionId falls here and clears the large-configuration warning.
                a.largeConfigurationWarning.value = null
            }
        }
        return Unit
    }
}
