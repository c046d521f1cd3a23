/*
 * Runs one policy test and publishes the outcome through three caller-held states. prepare runs on
 * Dispatchers.Default and yields one of four cases; three of them end early with testing cleared
 * and a (title, text) pair in message. Ready runs its test on Dispatchers.IO, and the outcome
 * becomes a PassedResult or TestFailure in state; a failure also sets message.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState
import app.editor.ChainRefused
import app.editor.PassedResult
import app.editor.Ready
import app.editor.TestFailure
import app.editor.TestResult
import app.editor.TestSuccessWithMessage
import app.editor.Untestable
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PolicyTestJob(
    id: String,
    tunnelId: String,
    nodeLabel: String,
    unsupportedMessage: String?,
    defaultError: String,
    config: String,
    entries: List<String>,
    testing: MutableState<Boolean>,
    message: MutableState<Pair<String, String>?>,
    state: MutableState<TestResult?>,
) {
    val prepared = withContext(Dispatchers.Default) { prepare(config, entries) }
    val outcome: KLPolicyTestResult = when (prepared) {
        is TestSuccessWithMessage -> {
            testing.value = false
            // In this case the title is id, and the text falls back to tunnelId when reason is
            // null.
            message.value = id to (prepared.reason ?: tunnelId)
            return
        }
        is ChainRefused -> {
            testing.value = false
            // A blank reason such as "  " is replaced by defaultError.
            message.value = nodeLabel to prepared.reason.ifBlank { defaultError }
            return
        }
        is Untestable -> {
            testing.value = false
            message.value = nodeLabel to (unsupportedMessage ?: defaultError)
            return
        }
        is Ready -> withContext(Dispatchers.IO) { prepared.run() }
    }
    val result = if (outcome.success) {
        // A missing duration is reported as 0.
        PassedResult(
            outcome.statusCode,
            outcome.durationMillis ?: 0L,
        )
    } else {
        // An error that is null or only whitespace becomes null, so the message set below falls
        // back to defaultError.
        val message = outcome.error?.trim()?.takeIf { it.isNotEmpty() }
        TestFailure(message)
    }
    testing.value = false
    state.value = result
    if (result is TestFailure) {
        message.value = nodeLabel to (result.message ?: defaultError)
    }
}
