package app.callbacks2

import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debounces network changes: each new network cancels the pending task and launches another for
 * it.
 */
class NetworkMonitor(
    private val scope: CoroutineScope,
    val callback: (Any?) -> Any?,
) {
    private var started = false
    @Volatile
    var noNetwork: Boolean = false
        private set
    private var lastNetwork: Network? = null
    private var pendingJob: Job? = null
    private val lock = Any()

    fun onNetworkChanged(network: Network?) {
        synchronized(lock) {
            noNetwork = network == null
            if (started) {
                // Reporting the same network again restarts its pending task, if one is still
                // waiting.
                if (network == lastNetwork) {
                    if (pendingJob?.isActive == true) {
                        pendingJob?.cancel()
                        pendingJob = scope.launch {
                            onNetworkChangedTask(this@NetworkMonitor, network)
                        }
                    }
                } else if (network != lastNetwork) {
                    lastNetwork = network
                    pendingJob?.cancel()
                    pendingJob = scope.launch {
                        onNetworkChangedTask(this@NetworkMonitor, network)
                    }
                }
            } else {
                // The first report only records the current network.
                started = true
                // The first report launches no task.
                lastNetwork = network
            }
        }
    }
}

/** Waits 800 ms, then hands the network (null when there is none) to the monitor's callback. */
private suspend fun onNetworkChangedTask(monitor: NetworkMonitor, network: Network?) {
    delay(800L)
    monitor.callback.invoke(network)
}
