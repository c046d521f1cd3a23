/*
 * Applies the outcome of a background configuration task to the activity's observable state, with
 * kind choosing how the result is unpacked. Kinds 0, 1, 3 and 4 read a three-part ServiceStatus: a
 * document, extra information and a WireGuardImport. Kind 2 reads a KeyValuePair of document and
 * ImportResult, and every other kind reads a remote repository, a version string and an item list.
 * Each branch first passes input to ThemeAttrs.throwIfFailure. It then handles success and failure
 * separately: success writes state, refreshes and posts a SUCCESS message, and any exception from
 * ResultUtil.exceptionOrNull posts a FAIL message built by describeError.
 */
package app.ui

import app.chute.core.ChuteConfigurationDocument
import app.collections.CollectionExtensions
import spinner.ErrorInfo
import spinner.MessageType
import app.convert.ImportResult
import app.convert.WireGuardImport
import app.results.FailureResult
import app.results.KeyValuePair
import app.results.ResultUtil
import app.results.ServiceStatus
import app.ui3.ThemeAttrs
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import java.io.Serializable
import remote.config.ManagedConfigRepository

/** Shows the outcome of an import or remote load on [activity]; [kind] selects which one. */
class ConfigImportLambda(
    val result: Serializable,
    val activity: ConfigurationSelectionActivity,
    val kind: Int,
) {
    /**
     * The third ErrorInfo argument is 1.5 for plain successes and 3 for warnings, snapshot
     * conversions and failures. messages is read from host.messageState before the when, but only
     * kind 4 posts through that local.
     */
    fun invokeSuspend(input: Any?) {
        val host = activity
        val outcome = result
        val messages = host.messageState
        when (kind) {
            0 -> {
                // If throwIfFailure throws, nothing below runs, so no activity state changes for
                // that call.
                ThemeAttrs.throwIfFailure(input)
                if (outcome !is FailureResult) {
                    val document = (outcome as ServiceStatus).first as ChuteConfigurationDocument
                    val names = outcome.second as List<String>
                    val importResult = outcome.third as WireGuardImport
                    // importState and selectedId are both written before refreshUi, so the refresh
                    // runs after the new values are in place.
                    host.importState.setValue(importResult)
                    host.selectedId.setValue(document.id)
                    host.refreshUi()
                    // A non-empty names list turns the success into a warnings message that embeds
                    // the joined names at weight 3. An empty list gives the download message at
                    // 1.5.
                    if (names.isNotEmpty()) {
                        host.messageState.setValue(ErrorInfo(MessageType.SUCCESS, host.getString(R.string.cfg_imported_with_warnings, CollectionExtensions.joinNames(names)), 3f))
                    } else {
                        host.messageState.setValue(ErrorInfo(MessageType.SUCCESS, host.getString(R.string.cfg_configuration_downloaded), 1.5f))
                    }
                }
                // This check is independent of the FailureResult test above, so a FAIL message is
                // posted whenever exceptionOrNull yields a throwable.
                val error = ResultUtil.exceptionOrNull(outcome)
                if (error != null) host.messageState.setValue(ErrorInfo(MessageType.FAIL, host.describeError(error), 3f))
            }
            1 -> {
                ThemeAttrs.throwIfFailure(input)
                if (outcome !is FailureResult) {
                    val document = (outcome as ServiceStatus).first as ChuteConfigurationDocument
                    // Here the second element is a Boolean, not a name list. true picks the
                    // snapshot-converted text at weight 3, and false picks the subscription-added
                    // text at 1.5.
                    val importedSnapshot = outcome.second as Boolean
                    val importResult = outcome.third as WireGuardImport
                    host.importState.setValue(importResult)
                    host.selectedId.setValue(document.id)
                    host.refreshUi()
                    host.messageState.setValue(
                        ErrorInfo(
                            MessageType.SUCCESS,
                            host.getString(if (importedSnapshot) R.string.cfg_subscription_converted_snapshot else R.string.cfg_subscription_added),
                            if (importedSnapshot) 3f else 1.5f,
                        ),
                    )
                }
                val error = ResultUtil.exceptionOrNull(outcome)
                if (error != null) host.messageState.setValue(ErrorInfo(MessageType.FAIL, host.describeError(error), 3f))
            }
            2 -> {
                ThemeAttrs.throwIfFailure(input)
                if (outcome !is FailureResult) {
                    // Kind 2 carries a pair rather than a triple, and importState receives only
                    // singleShareLink, not the whole ImportResult.
                    val pair = outcome as KeyValuePair
                    val document = pair.first as ChuteConfigurationDocument
                    val importResult = pair.second as ImportResult
                    host.importState.setValue(importResult.singleShareLink)
                    host.selectedId.setValue(document.id)
                    host.refreshUi()
                    host.messageState.setValue(ErrorInfo(MessageType.SUCCESS, host.getString(R.string.cfg_configuration_imported), 1.5f))
                    // The configuration is opened only when converted is true, after the state
                    // update, refresh and success message.
                    if (importResult.converted) ConfigurationSelectionActivity.openConfiguration(host, document)
                }
                val error = ResultUtil.exceptionOrNull(outcome)
                if (error != null) host.messageState.setValue(ErrorInfo(MessageType.FAIL, host.describeError(error), 3f))
            }
            // Same steps as kind 0, except that a warning-free import reports
            // cfg_configuration_imported rather than the download text.
            3 -> {
                ThemeAttrs.throwIfFailure(input)
                if (outcome !is FailureResult) {
                    val document = (outcome as ServiceStatus).first as ChuteConfigurationDocument
                    val names = outcome.second as List<String>
                    val importResult = outcome.third as WireGuardImport
                    host.importState.setValue(importResult)
                    host.selectedId.setValue(document.id)
                    host.refreshUi()
                    if (names.isNotEmpty()) {
                        host.messageState.setValue(ErrorInfo(MessageType.SUCCESS, host.getString(R.string.cfg_imported_with_warnings, CollectionExtensions.joinNames(names)), 3f))
                    } else {
                        host.messageState.setValue(ErrorInfo(MessageType.SUCCESS, host.getString(R.string.cfg_configuration_imported), 1.5f))
                    }
                }
                val error = ResultUtil.exceptionOrNull(outcome)
                if (error != null) host.messageState.setValue(ErrorInfo(MessageType.FAIL, host.describeError(error), 3f))
            }
            4 -> {
                ThemeAttrs.throwIfFailure(input)
                if (outcome !is FailureResult) {
                    val document = (outcome as ServiceStatus).first as ChuteConfigurationDocument
                    val names = outcome.second as List<String>
                    val importResult = outcome.third as WireGuardImport
                    host.importState.setValue(importResult)
                    host.selectedId.setValue(document.id)
                    host.refreshUi()
                    // The text and the weight come from the same names check: an empty list gives
                    // the QR text at 1.5, otherwise the warnings text at 3.
                    val text = if (names.isNotEmpty()) {
                        host.getString(R.string.cfg_imported_with_warnings, CollectionExtensions.joinNames(names))
                    } else {
                        host.getString(R.string.cfg_qr_configuration_imported)
                    }
                    messages.setValue(
                        ErrorInfo(
                            MessageType.SUCCESS,
                            text,
                            if (names.isNotEmpty()) 3f else 1.5f,
                        ),
                    )
                }
                val error = ResultUtil.exceptionOrNull(outcome)
                if (error != null) messages.setValue(ErrorInfo(MessageType.FAIL, host.describeError(error), 3f))
            }
            else -> {
                ThemeAttrs.throwIfFailure(input)
                // This branch covers every kind other than 0 to 4 and loads a remote repository
                // rather than importing a document.
                val repository = host.repositoryState
                if (outcome !is FailureResult) {
                    val value = outcome as ServiceStatus
                    val configRepository = value.first as ManagedConfigRepository
                    val currentVersion = value.second as String
                    // items is taken as List<*> without checking its elements.
                    val items = value.third as List<*>
                    repository.setValue(configRepository)
                    host.versionState.setValue(currentVersion)
                    host.itemsState.setValue(items)
                    // An empty item list is still a SUCCESS, only with the empty-repository text.
                    host.messageState.setValue(ErrorInfo(MessageType.SUCCESS, host.getString(if (items.isEmpty()) R.string.cfg_remote_repository_empty else R.string.cfg_remote_configurations_loaded), 1.5f))
                }
                val error = ResultUtil.exceptionOrNull(outcome)
                if (error != null) {
                    // On failure the repository is cleared to null, while versionState and
                    // itemsState keep their previous values.
                    repository.setValue(null)
                    host.messageState.setValue(ErrorInfo(MessageType.FAIL, host.describeError(error), 3f))
                }
                // Loading is cleared after both success and failure, but not when throwIfFailure
                // throws at the top of the branch.
                host.loadingState.setValue(false)
            }
        }
    }
}
