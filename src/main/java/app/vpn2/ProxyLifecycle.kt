/*
 * Owns one named worker thread, a coroutine scope that runs on it, and a stopping flag.
 * requestStop sets the flag and launches its callback on the scope until shutdown has begun.
 * shutdown runs only once: it cancels the scope and queues its callback directly on the executor.
 */
package app.vpn2

import app.ui.DispatchTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ProxyLifecycle(tag: String) {
    val shutdownStarted = AtomicBoolean(false)
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, tag) }
    val dispatcher = executor.asCoroutineDispatcher()
    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the other children or the
     * scope.
     */
    val scope = CoroutineScope(SupervisorJob() + dispatcher)

    @Volatile
    var stopping: Boolean = false


    fun throwIfStopping() {
        if (stopping) throw CancellationException("Proxy service is stopping")
    }


    fun requestStop(callback: () -> Unit) {
        stopping = true
        // Once shutdown has begun the scope is cancelled, so the callback is dropped instead of
        // being launched there.
        if (shutdownStarted.get()) return
        scope.launch { callback() }
    }


    // Runs only once: cancels the scope and hands the callback to the executor thread.
    fun shutdown(callback: () -> Unit) {
        if (!shutdownStarted.compareAndSet(false, true)) return
        stopping = true
        scope.cancel(null)
        executor.execute(
                DispatchTask(
                        callback,
                        18,
                        this
                )
        )
    }
}
