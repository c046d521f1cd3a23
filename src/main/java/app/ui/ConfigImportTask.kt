/*
 * Applies the result of an asynchronous configuration fetch to ConfigurationSelectionActivity,
 * acting as a suspend function object. Mode 0 handles a remote configuration download and any
 * other mode handles a shared-link import. On success it replaces the activity's configuration
 * list, notifies the activity and posts a status message. On failure it posts the error text from
 * describeError.
 */
package app.ui

import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.LinkDownload
import kotlinx.coroutines.CoroutineScope
import spinner.ErrorInfo
import spinner.MessageType

internal class ConfigImportTask(
    private val data: Result<Any>,
    private val activity: ConfigurationSelectionActivity,
    private val mode: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = data

        when (mode) {
            0 -> {
                // Result of downloading a remote configuration
                result.onSuccess { value ->
                    val s = value as ChuteConfigurationDocument
                    activity.configurations.value = s.configurations
                    activity.onConfigurationsChanged()
                    // An invalid document is still applied, but the remote dialog stays open and
                    // the failure message includes optionDefaultNumber.
                    if (!s.isValid) {
                        activity.statusMessage.value = ErrorInfo(MessageType.FAIL,
                            activity.getString(R.string.cfg_downloaded_with_errors,
                                s.optionDefaultNumber),
                            3.0f)
                    } else {
                        activity.statusMessage.value = ErrorInfo(MessageType.SUCCESS,
                            activity.getString(R.string.cfg_remote_configuration_downloaded),
                            1.5f)
                        activity.remoteDialogVisible.value = false
                    }
                }
                // A Result holds either a value or an exception, so only one of the two status
                // messages is posted.
                result.exceptionOrNull()?.let { e ->
                    activity.statusMessage.value =
                        ErrorInfo(MessageType.FAIL,
                            activity.describeError(e),
                            3.0f,)
                }

                // Cleared after either outcome; the link-import branch never touches downloading.
                activity.downloading.value = false
            }

            else -> {
                // Result of importing a shared configuration link
                result.onSuccess { value ->
                    val cfg = (value as LinkDownload).document
                    activity.configurations.value = cfg.configurations

                    activity.onConfigurationsChanged()
                    activity.statusMessage.value = ErrorInfo(MessageType.SUCCESS,
                        activity.getString(R.string.cfg_share_link_imported),
                        1.5f)

                    // Runs only after the list and the success message have been updated.
                    ConfigurationSelectionActivity.openImportedConfiguration(activity, cfg)
                }
                result.exceptionOrNull()?.let { e ->
                    activity.statusMessage.value =
                        ErrorInfo(MessageType.FAIL,
                            activity.describeError(e),
                            3.0f,)
                }
            }
        }
    }
}
