/*
 * Passes task and policy-test completions back to a suspended caller: a task outcome resumes it
 * with its error, a cancellation or its result, and a test result resumes it only while it is
 * still active.
 */
package app.editor

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTestCompletion
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTestResult
import pending.PendingContinuation
import tasks.Callback
import tasks.TaskOutcome
import tasks.TaskOutcomeImpl

class TestResumeCallback(
    val continuation: PendingContinuation<Any?>,
) : KLPolicyTestCompletion, Callback {
    override fun onResult(outcome: TaskOutcome) {
        // An error is handled before cancellation and result.
        outcome.error()?.let { error ->
            continuation.resumeWith(Result.failure(error))
            return
        }

        // Assumes every outcome is a TaskOutcomeImpl; any other implementation throws
        // ClassCastException here.
        val canceled = (outcome as TaskOutcomeImpl).canceled
        if (canceled) {
            // The task was canceled, so the waiting caller is canceled too.
            continuation.cancel(null)
        } else {
            continuation.resumeWith(Result.success(outcome.result()))
        }
    }

    override fun complete(result: KLPolicyTestResult) {
        // Resume only while the continuation is still waiting.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(result))
        }
    }
}
