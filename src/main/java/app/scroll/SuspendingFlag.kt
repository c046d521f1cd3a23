/*
 * Suspends the caller unless isRunning is set, storing its continuation; once resumed, it resumes
 * the continuation it replaced.
 */
package app.scroll

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class SuspendingFlag : g1.p_2 {
    var isRunning = false
    var continuation: CancellableContinuation<Unit>? = null

    suspend fun suspendUntilIdle() {
        if (isRunning) return
        val prev = continuation
        suspendCancellableCoroutine<Unit> { continuation = it }
        prev?.resume(Unit)
    }
}
