/*
 * Runs proxy-service work one task at a time on a single named thread, and shuts it down only
 * once. Work launched after a stop request is dropped. Stopping cancels the scope's coroutines,
 * then queues the blocking shutdown as the thread's final task.
 */
package app.callbacks2

import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ProxyServiceController(name: String) {
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, name) }
    private val dispatcher = executor.asCoroutineDispatcher()
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher)

    @Volatile
    var stopping: Boolean = false

    private val stopRequested = AtomicBoolean(false)

    fun launch(block: () -> Unit) {
        if (stopRequested.get()) return
        scope.launch { block() }
    }

    fun checkActive() {
        if (stopping) throw CancellationException("Proxy service is stopping")
    }

    fun requestStop(shutdownBlocking: () -> Unit) {
        // compareAndSet turns repeated stop calls into no-ops, so the shutdown block runs at most
        // once.
        if (!stopRequested.compareAndSet(false, true)) return
        stopping = true
        scope.cancel()
        // The shutdown block is queued before shutdown() so the executor still accepts it. It then
        // runs after any tasks already waiting on the thread.
        executor.execute(shutdownBlocking)
        executor.shutdown()
    }
}
