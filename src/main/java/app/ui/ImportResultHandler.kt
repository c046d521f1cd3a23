/*
 * Turns the Result of an import job into user feedback on MainActivity and, on success, passes the
 * decoded value on to be imported or applied. The kind value selects the pipeline and so the type
 * the value is cast to: 0 and any unlisted value expect a LinkDownload, 1 a
 * ChuteConfigurationDocument, and 2 a WireGuardImport. Every branch posts an ErrorInfo to
 * resultState. Success messages use 1.5 or 3 and failures use 3, with failure text built by
 * activity.errorMessage. The class implements a suspend function of CoroutineScope, so it can be
 * given wherever such a suspend lambda is expected.
 */
package app.ui

import com.calreza.chute.MainActivity
import com.calreza.chute.R
import spinner.ErrorInfo
import spinner.MessageType
import app.chute.core.LinkDownload
import app.chute.core.ChuteConfigurationDocument
import app.convert.WireGuardImport
import callbacks.ImportCallback
import kotlinx.coroutines.CoroutineScope

/** Handles the outcomes of each import pipeline. */
class ImportResultHandler(
    private val result: Result<Any?>,
    private val activity: MainActivity,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each branch checks both success and failure, but a Result holds only one, so at most one
     * part runs.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val isFailure = result.isFailure
        when (kind) {
            0 -> {
                if (!isFailure) {
                    // This cast throws if the kind does not match the value's actual type.
                    val value = result.getOrNull() as LinkDownload
                    activity.onImportFinished()
                    val value2 = value.document
                    // The first warning wins. Without one, a non-empty unsupportedFields list
                    // becomes a message joined by ", " (for example, ["mtu","dns"] gives "mtu,
                    // dns"). With neither, the value is null.
                    val value4 = value2.warnings.firstOrNull() as String?
                        ?: value2.unsupportedFields.takeIf { it.isNotEmpty() }
                            ?.let { items ->
                                activity.getString(
                                    R.string.cfg_import_unsupported_fields,
                                    items.joinToString(", "),
                                )
                            }
                    // Precedence runs from a warning message (duration 3), to a single share link,
                    // to a plain download.
                    activity.resultState.value =
                        if (value4 != null) {
                            ErrorInfo(
                                MessageType.SUCCESS,
                                activity.getString(R.string.cfg_imported_with_warnings, value4),
                                duration = 3f,
                            )
                        } else if (value2.singleShareLink) {
                            ErrorInfo(
                                MessageType.SUCCESS,
                                activity.getString(R.string.main_share_link_imported),
                                1.5f,
                            )
                        } else {
                            ErrorInfo(
                                MessageType.SUCCESS,
                                activity.getString(R.string.main_configuration_downloaded),
                                1.5f,
                            )
                        }
                    val value6 = value2.suggestedName
                    // The whole LinkDownload goes to ActionCallback with code 9 along with the
                    // suggested name.
                    activity.importConfiguration(value6, ActionCallback(activity, 9, value))
                }
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    val error = activity.errorMessage(failure)
                    activity.resultState.value = ErrorInfo(MessageType.FAIL, error, 3f)
                }
            }

            1 -> {
                if (!isFailure) {
                    val value7 = result.getOrNull() as ChuteConfigurationDocument
                    activity.onImportFinished()
                    // A valid document clears remoteDownloadPending and applies its configuration.
                    // An invalid one reports its error count (for example, 2 is formatted into
                    // main_downloaded_with_errors) and leaves remoteDownloadPending as it was.
                    if (value7.isValid()) {
                        activity.resultState.value =
                            ErrorInfo(
                                MessageType.SUCCESS,
                                activity.getString(R.string.main_remote_configuration_downloaded),
                                1.5f,
                            )
                        activity.remoteDownloadPending.value = false
                        val configuration = value7.configuration
                        activity.applyConfiguration(configuration)
                    } else {
                        val errorCount = value7.errorCount()
                        val error = activity.getString(R.string.main_downloaded_with_errors, errorCount)
                        activity.resultState.value = ErrorInfo(MessageType.FAIL, error, 3f)
                    }
                }
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    val error = activity.errorMessage(failure)
                    activity.resultState.value = ErrorInfo(MessageType.FAIL, error, 3f)
                }
                // This is cleared after success, an invalid document, or a failure alike, so the
                // download flag ends in every outcome of this pipeline.
                activity.downloadInProgress.value = false
            }

            2 -> {
                if (!isFailure) {
                    val value8 = result.getOrNull() as WireGuardImport
                    activity.onImportFinished()
                    activity.resultState.value =
                        ErrorInfo(MessageType.SUCCESS, activity.getString(R.string.main_qr_configuration_imported), 1.5f)
                    activity.importConfiguration(value8, ImportCallback(2))
                }
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    val error = activity.errorMessage(failure)
                    activity.resultState.value = ErrorInfo(MessageType.FAIL, error, 3f)
                }
            }

            else -> {
                // This branch covers every kind other than 0 to 2. Unlike kind 0, it applies the
                // remote configuration directly, without warnings or a suggested name.
                if (!isFailure) {
                    val value3 = result.getOrNull() as LinkDownload
                    activity.onImportFinished()
                    activity.resultState.value =
                        ErrorInfo(MessageType.SUCCESS, activity.getString(R.string.main_share_link_imported), 1.5f)
                    activity.applyConfiguration(value3.remote.configuration)
                }
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    val error = activity.errorMessage(failure)
                    activity.resultState.value = ErrorInfo(MessageType.FAIL, error, 3f)
                }
            }
        }
    }
}
