/*
 * Applies the outcome of a background config operation to MainActivity's observable state, chosen
 * by variant. A nonzero variant handles a remote repository load whose payload is a Triple of
 * repository, name and documents. Zero handles a file import whose payload is a Pair of document
 * and ImportResult. invoke builds a fresh copy through create and runs invokeSuspend once with a
 * Unit result. In each path the success and failure branches exclude each other, since a Result
 * holds either a value or an exception.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.ui

import app.chute.core.ChuteConfigurationDocument
import app.convert.ImportResult
import spinner.ErrorInfo
import spinner.MessageType
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import remote.config.ManagedConfigRepository
import remote.config.RemoteConfigurationDocument

internal class ConfigImportJob(
    private val payload: Result<Any?>,
    private val activity: MainActivity,
    completion: Continuation<Any?>?,
    private val variant: Int
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * Copies the captured payload, activity and variant, so each invocation runs on its own
     * instance.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        ConfigImportJob(payload, activity, completion as Continuation<Any?>, variant)

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        (create(scope, continuation) as ConfigImportJob).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val payload = this.payload
        val activity = this.activity

        if (variant != 0) {
            // Rethrows if the coroutine was resumed with a failure, before any state is touched.
            result.getOrThrow()
            val state = activity.statusMessage
            val repositoryState = activity.remoteRepository
            val statusMessage = payload
            statusMessage.onSuccess { value ->
                val status = value as Triple<*, *, *>
                val loadedRepository = status.first as ManagedConfigRepository?
                val repositoryName = status.second as String
                val documents = status.third as List<RemoteConfigurationDocument>
                repositoryState.value = loadedRepository
                activity.remoteRepositoryName.value = repositoryName
                activity.remoteConfigurations.value = documents
                // An empty document list still counts as a successful load; only the message text
                // differs.
                state.value = ErrorInfo(MessageType.SUCCESS, if (documents.isEmpty()) activity.getString(R.string.main_remote_repository_empty) else activity.getString(R.string.main_remote_configurations_loaded), 1.5f)
            }

            val exception = statusMessage.exceptionOrNull()
            if (exception != null) {
                // A failed load clears the repository, while the name and configuration list keep
                // their previous values.
                repositoryState.value = null
                state.value = ErrorInfo(MessageType.FAIL, activity.describeError(exception), 3f)
            }

            // Runs after either branch, so the loading flag is lowered on success and on failure
            // alike.
            activity.isLoadingRemote.value = false
            return Unit
        }

        result.getOrThrow()
        val state = activity.statusMessage
        val status = payload
        status.onSuccess { value ->
            val pair = value as Pair<*, *>
            val importedDocument = pair.first as ChuteConfigurationDocument
            val importResult = pair.second as ImportResult
            activity.onImportSucceeded()
            // The first warning wins; otherwise unsupported fields are joined, so [a, b] gives "a,
            // b"; with neither, the plain imported message is shown.
            val warning = importResult.warnings.firstOrNull() as String? ?: importResult.unsupportedFields.takeIf { unsupportedKeys -> unsupportedKeys.isNotEmpty() }?.let { unsupportedKeys ->
                activity.getString(R.string.cfg_import_unsupported_fields, unsupportedKeys.joinToString(", "))
            }
            state.value = if (warning != null) {
                ErrorInfo(MessageType.SUCCESS, activity.getString(R.string.cfg_imported_with_warnings, warning), 3f)
            } else {
                ErrorInfo(MessageType.SUCCESS, activity.getString(R.string.main_file_imported), 1.5f)
            }
            // Reached only on success, after the status message is set, and hands the imported
            // document to the follow-up callback.
            MainActivity.handleImportFollowUp(activity, importResult.followUp, ActionCallback(activity, 10, importedDocument))
        }

        val exception = status.exceptionOrNull()
        if (exception != null) {
            state.value = ErrorInfo(MessageType.FAIL, activity.describeError(exception), 3f)
        }
        return Unit
    }
}
