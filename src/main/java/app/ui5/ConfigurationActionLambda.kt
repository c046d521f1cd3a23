/*
 * Runs one configuration action on the selection activity when invoked, chosen by an integer id
 * fixed at construction. Each branch first clears one of the activity's pending holders, then
 * opens an editor, moves the configuration into another pending holder, saves or deletes it
 * through the repository, launches an error report or selects it. The save and delete branches
 * refresh the configuration list and post a timed status message to importStatus.
 */
package app.ui5

import app.chute.core.ChuteConfigurationDocument
import app.callbacks2.McpRunState
import app.callbacks2.VpnController
import app.ui2.NoticeType
import app.ui2.StatusMessage
import app.util2.ErrorReportLauncher
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R

/** Callbacks for the configuration actions in [ConfigurationSelectionActivity], picked by [actionId]. */
internal class ConfigurationActionLambda(
    private val activity: ConfigurationSelectionActivity,
    private val configuration: ChuteConfigurationDocument,
    private val actionId: Int,
) : () -> Unit {
    override fun invoke() {
        // Ids 0 to 10 map to fixed actions, and every other value, including negatives, falls
        // through to selection by file name.
        when (actionId) {
            0 -> {
                activity.pendingImportUri.value = null
                activity.openStructuredEditor(configuration)
            }

            1 -> {
                activity.pendingShareLink.value = null
                activity.openTextEditor(configuration)
            }

            2 -> {
                activity.pendingShareLink.value = null
                activity.openStructuredEditor(configuration)
            }

            3 -> {
                activity.pendingShareLink.value = null
                // Handing the configuration to pendingDownloadUrl is the whole action here;
                // nothing is fetched in this branch.
                activity.pendingDownloadUrl.value = configuration
            }

            4 -> {
                activity.pendingShareLink.value = null
                val importStatus = activity.importStatus
                // Only managed configurations are saved, so for any other configuration this
                // branch just clears the share link.
                if (configuration.hasManagedConfig()) {
                    // runCatching turns a throwing save into the FAIL message below instead of
                    // letting it escape invoke.
                    runCatching {
                        activity.configurationRepository.saveConfiguration(
                            fileName = configuration.fileName,
                            content = if (configuration.hasManagedConfig()) {
                                // The first line is dropped and trailing newlines are trimmed, so
                                // "#x\nkey=1\n\n" is saved as "key=1".
                                configuration.content.lineSequence().drop(1).joinToString("\n").trimEnd('\n')
                            } else {
                                configuration.content
                            },
                            asActive = configuration.isSelected,
                        )
                    }.onSuccess {
                        // The list is refreshed only after a successful save.
                        activity.refreshConfigurations()
                        importStatus.value = StatusMessage(
                            type = NoticeType.SUCCESS,
                            text = activity.getString(R.string.cfg_configuration_now_local),
                            autoClearSeconds = 1.5f,
                        )
                    }.onFailure { error ->
                        importStatus.value = StatusMessage(
                            type = NoticeType.FAIL,
                            text = activity.errorMessage(error),
                            autoClearSeconds = 3f,
                        )
                    }
                }
            }

            5 -> {
                activity.pendingShareLink.value = null
                activity.pendingTextImport.value = configuration
            }

            6 -> {
                activity.pendingTextImport.value = null
                // The running flag is read once from the current snapshot and passed to the
                // repository with the file name.
                val running = VpnController.stateStore.snapshot.value.status == McpRunState.RUNNING
                val deleted = activity.configurationRepository.deleteConfiguration(configuration.fileName, running)
                // The list is refreshed whether or not the delete succeeded.
                activity.refreshConfigurations()
                activity.importStatus.value = if (deleted) {
                    StatusMessage(
                        type = NoticeType.SUCCESS,
                        text = activity.getString(R.string.cfg_configuration_deleted),
                        autoClearSeconds = 1.5f,
                    )
                } else {
                    // A false result from deleteConfiguration is reported with the stop-VPN text
                    // for 2.5 seconds.
                    StatusMessage(
                        type = NoticeType.FAIL,
                        text = activity.getString(R.string.cfg_stop_vpn_before_delete),
                        autoClearSeconds = 2.5f,
                    )
                }
            }

            7 -> {
                activity.pendingFileImport.value = null
                activity.openStructuredEditor(configuration)
            }

            8 -> {
                activity.pendingFileImport.value = null
                activity.openTextEditor(configuration)
            }

            9 -> {
                activity.pendingFileImport.value = null
                // The error report is started with only the configuration's file name.
                ErrorReportLauncher.launchErrorReport(activity, configuration.fileName)
            }

            10 -> {
                activity.pendingImportUri.value = null
                activity.openTextEditor(configuration)
            }

            else -> {
                activity.pendingImportName.value = null
                // Selection goes by file name, so the rest of the configuration object is not used
                // here.
                activity.selectConfiguration(configuration.fileName)
            }
        }
    }
}
