/*
 * Runs a diagnostics pass and reports on it through three Compose states. Each handled branch
 * clears loading. diagnosticsMessage receives a key-to-text pair. result gets an outcome only when
 * a ready chain is actually tested. Accepted, refused and untestable preparations end at once with
 * a message.
 */
package app.settings

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ChuteSuspendTask
import app.callbacks.ChuteTask
import app.editor.ChainAccepted
import app.editor.ChainFailed
import app.editor.ChainOutcome
import app.editor.ChainReady
import app.editor.ChainRefused
import app.editor.ChainTested
import app.editor.Untestable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Prepares the chain on the default dispatcher; only a ready chain is then tested on the IO dispatcher.
suspend fun runTailscaleDiagnostics(
    successKey: String,
    fallbackMessage: String,
    refusedFallback: String,
    untestableFallback: String?,
    defaultName: String,
    command: String,
    args: List<String>,
    loading: MutableState<Boolean>,
    diagnosticsMessage: MutableState<Pair<String, String>>,
    result: MutableState<ChainOutcome?>,
) {
    when (val prepared = withContext(Dispatchers.Default) { ChuteSuspendTask(command, args) }) {
        is ChainAccepted -> {
            loading.value = false
            // A null accept message falls back to fallbackMessage, paired with the success key.
            diagnosticsMessage.value = successKey to (prepared.message ?: fallbackMessage)
        }
        is ChainRefused -> {
            loading.value = false
            // A blank refusal reason is replaced by defaultName.
            diagnosticsMessage.value = refusedFallback to prepared.reason.ifBlank { defaultName }
        }
        is Untestable -> {
            loading.value = false
            diagnosticsMessage.value = refusedFallback to (untestableFallback ?: defaultName)
        }
        is ChainReady -> {
            val tested = withContext(Dispatchers.IO) { ChuteTask(prepared) }
            val outcome = if (tested.success) {
                // A missing duration is reported as 0.
                ChainTested(tested.statusCode, tested.durationMillis ?: 0L)
            } else {
                // Null or blank error text becomes a null reason; for example, "  " trims to ""
                // and then to null.
                ChainFailed(tested.error?.toString()?.trim()?.ifEmpty { null })
            }
            loading.value = false
            result.value = outcome
            // Only a failure sets a message; a successful test leaves diagnosticsMessage as it
            // was.
            if (outcome is ChainFailed) {
                diagnosticsMessage.value = refusedFallback to (outcome.reason ?: defaultName)
            }
        }
    }
}
