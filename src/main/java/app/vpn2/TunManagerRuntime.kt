/*
 * Wraps the TUN manager's blocking start and stop calls and reports on a packet runner's state and
 * counters. A report of running needs three sources to agree: the ioActive flag, the manager's
 * running check and the runner's running flag. snapshot bundles these with native and manager
 * diagnostics, and stop tears them down in a set order.
 */
package app.vpn2

import app.proxy.editor.ConfigLineMapper
import app.proxy.editor.LazyProvider
import app.ui.DispatchingLambda
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManagerDiagnosticsSnapshot
import com.CalreZa.KLNEKit.TUN.Core.KLTUNRuntimeConfig
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPlatformAdapter
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNPacketOutputStats
import com.CalreZa.KLNEKit.Utils.KLLwIPDiagnostics
import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Adapter over the public [KLTUNManager] packet-IO API. It keeps the
 * manager's blocking start/stop entry points and reports the state and
 * counters of the packet runner.
 */
class TunManagerRuntime(
    private val tunReader: ConfigLineMapper,
    private val tunWriter: (String) -> Unit,
    private val packetQueue: DispatchingLambda,
    private val startTask: (KLTUNPlatformAdapter, KLTUNRuntimeConfig) -> Unit,
    private val stopTask: () -> Unit,
    private val runningCheck: () -> Boolean,
    private val nativeVersionCheck: () -> String?,
    private val diagnosticsCheck: () -> KLLwIPDiagnostics,
    private val managerDiagnostics: () -> KLTUNManagerDiagnosticsSnapshot,
    private val packetStatsSupplier: () -> KLTUNPacketOutputStats,
) {
    /**
     * Set while packet IO counts as started; stop clears it with getAndSet, so only one caller
     * sees it as previously true.
     */
    private val ioActive = AtomicBoolean(false)

    private var runner: TunPacketRunner? = null

    constructor() : this(
        ConfigLineMapper(6),
        KLLwIPNative::configureAndroidNativeLibraryDir,
        DispatchingLambda(16),
        KLTUNManager::startBlocking,
        KLTUNManager::stopBlocking,
        LazyProvider(3),
        LazyProvider(4),
        KLLwIPNative::diagnostics,
        KLTUNManager::diagnosticsSnapshot,
        KLTUNManager::packetOutputStats,
    )

    /**
     * The checks are nested, so runningCheck is not called once the flag is false; the result is
     * true only when flag, manager and runner all report running.
     */
    fun isActive(): Boolean {
        if (ioActive.get()) {
            if (runningCheck()) {
                val currentRunner = runner
                if (currentRunner != null) {
                    if (currentRunner.running.get()) return true
                }
            }
        }
        return false
    }

    fun snapshot(): TunManagerRuntimeSnapshot {
        val active = ioActive.get()
        val managerActive = runningCheck()
        val currentRunner = runner
        val packetIoActive = (currentRunner != null) && currentRunner.running.get()
        val diagnostics = diagnosticsCheck()

        return TunManagerRuntimeSnapshot(
            running = active && managerActive && packetIoActive,
            nativeStats = buildStats(diagnostics),
            runnerStarted = active,
            managerRunning = managerActive,
            packetIoActive = packetIoActive,
            packetIoError = currentRunner?.lastError?.get(),
            nativeLoadError = nativeVersionCheck(),
            lwipDiagnostics = diagnostics,
            tunManagerDiagnostics = managerDiagnostics(),
            packetOutputStats = packetStatsSupplier()
        )
    }

    /**
     * Indexes 0 and 1 hold packets and bytes read, and 2 and 3 hold packets and bytes written;
     * with no runner, all four start at zero. Example: the runner wrote 10 packets and the native
     * stack wrote 5 directly, giving stats[2] = 15.
     */
    fun buildStats(diagnostics: KLLwIPDiagnostics): LongArray {
        val stats = runner?.let { runner ->
            LongArray(4).apply {
                set(0, runner.packetsRead.get())
                set(1, runner.bytesRead.get())
                set(2, runner.packetsWritten.get())
                set(3, runner.bytesWritten.get())
            }
        } ?: LongArray(4)

        // Packets and bytes written directly to the TUN by the native stack count as output too.
        stats[2] += diagnostics.directTunOutputPackets
        stats[3] += diagnostics.directTunOutputBytes

        return stats
    }

    fun stop() {
        // Clearing the flag first makes isActive and snapshot report not running as soon as stop
        // begins.
        val wasActive = ioActive.getAndSet(false)
        val activeRunner = runner
        activeRunner?.markStopped()

        // The manager is stopped even when the flag was clear, if it still reports running.
        // runCatching swallows any failure, so the runner cleanup below still happens.
        if (wasActive || runningCheck()) {
            runCatching { stopTask() }
        }

        // The field is cleared before the old runner is stopped, so reads made during that stop
        // see no runner.
        runner = null
        activeRunner?.stop()
    }
}
