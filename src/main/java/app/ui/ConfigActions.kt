/*
 * Runs one of ten configuration actions, or a fallback, chosen by the kind fixed at construction,
 * on a single configuration document and the selection activity that shows it. Each branch first
 * sets one of the activity's dialog or menu holders to null and only then acts. The actions are
 * editing, selecting, showing info, localizing, deleting, error reporting and the fallback action.
 * Outcomes reach the user through the activity's statusMessage holder, and every call returns
 * Unit.
 */
package app.ui

import app.chute.core.ChuteConfigurationDocument
import app.vpn2.ChuteVpnController
import app.vpn2.RunState
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity
import spinner.ErrorInfo
import spinner.MessageType

/**
 * kind is matched exactly, and any value outside 0 to 9 goes to the else branch, which clears
 * actionConfiguration and calls performAction with the file name.
 */
class ConfigActions(val activity: ConfigurationSelectionActivity, val config: ChuteConfigurationDocument, val kind: Int) : () -> Any {
    override operator fun invoke(): Any {
        when (kind) {
            0 -> {
                activity.promptConfiguration.value = null
                ConfigurationSelectionActivity.openEditor(activity, config)
            }

            1 -> {
                activity.menuConfiguration.value = null
                ConfigurationSelectionActivity.selectConfiguration(activity, config)
            }

            2 -> {
                activity.menuConfiguration.value = null
                ConfigurationSelectionActivity.openEditor(activity, config)
            }

            // Kind 3 only moves the document from the menu holder into infoConfiguration; no
            // screen is opened from here.
            3 -> {
                activity.menuConfiguration.value = null
                activity.infoConfiguration.value = config
            }

            4 -> {
                activity.menuConfiguration.value = null

                with(activity.statusMessage) {
                    // When isManaged() is false there is no save and no message, so closing the
                    // menu is the whole effect.
                    if (config.isManaged()) {
                        // runCatching turns any Throwable from reading the document or saving it
                        // into a failed result, so exactly one of the two messages below is
                        // posted.
                        val result = runCatching {
                            val repository = activity.configurationRepository
                            val fileName = config.fileName
                            val value = config.content
                            // The file is rewritten under its existing fileName with the selected
                            // flag carried over. For a managed document the content first goes
                            // through the q0/p/k/M chain with newline arguments.
                            repository.saveConfiguration(
                                fileName,
                                if (config.isManaged()) {
                                    li.m_2.q0(
                                        ki.m_2.p(ki.m_2.k(li.m_2.M(value)), "\n", null, 62),
                                        '\n',
                                    )
                                } else {
                                    value
                                },
                                config.selected,
                            )
                        }

                        if (result.isSuccess) {
                            // Reloading before the message is posted means the list already shows
                            // the saved file when the success text appears.
                            activity.reloadConfigurations()

                            this.value =
                                ErrorInfo(
                                    MessageType.SUCCESS,
                                    activity.getString(R.string.cfg_configuration_now_local),
                                    1.5F
                                )
                        }

                        result.exceptionOrNull()?.let {
                            this.value =
                                ErrorInfo(
                                    MessageType.FAIL,
                                    activity.describeError(it),
                                    3.0F
                                )
                        }
                    }
                }
            }

            5 -> {
                activity.menuConfiguration.value = null
                activity.deleteCandidate.value = config
            }

            6 -> {
                activity.deleteCandidate.value = null
                val file_0 = config.fileName

                // Whether the VPN is RUNNING is handed to the repository, which decides if
                // deletion goes ahead. A false return is shown as the stop-VPN message.
                val vpnBusy =
                    ChuteVpnController.monitor.state.value.status == RunState.RUNNING

                val deleted = activity.configurationRepository.deleteConfiguration(file_0, vpnBusy)
                // The list is reloaded whether or not the delete succeeded.
                activity.reloadConfigurations()
                activity.statusMessage.value =
                    if (deleted) {
                        ErrorInfo(
                            MessageType.SUCCESS,
                            activity.getString(R.string.cfg_configuration_deleted),
                            1.5F
                        )
                    } else {
                        ErrorInfo(
                            MessageType.FAIL,
                            activity.getString(R.string.cfg_stop_vpn_before_delete),
                            2.5F
                        )
                    }
            }

            7 -> {
                activity.errorConfiguration.value = null
                ConfigurationSelectionActivity.selectConfiguration(activity, config)
            }

            8 -> {
                activity.errorConfiguration.value = null

                ConfigurationErrorReportActivity.launch(
                    activity,
                    config.fileName,
                )
            }

            9 -> {
                activity.promptConfiguration.value = null
                ConfigurationSelectionActivity.selectConfiguration(activity, config)
            }

            else -> {
                activity.actionConfiguration.value = null
                activity.performAction(config.fileName)
            }
        }

        return Unit
    }
}
