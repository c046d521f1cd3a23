/*
 * Owns the start and stop lifecycle of the TUN manager around one AndroidTunPacketIO session, and
 * reports its state. Each dependency is a function parameter that defaults to a static
 * KLTUNManager or KLLwIPNative call; passing other functions replaces those calls. start sets an
 * atomic flag and the session before it starts the manager. stop clears both and shuts the session
 * down. snapshot and isActive read the flag, the manager and the session without locking.
 */
package app.callbacks2

import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManagerDiagnosticsSnapshot
import com.CalreZa.KLNEKit.TUN.Core.KLTUNRuntimeConfig
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPlatformAdapter
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNPacketOutputStats
import com.CalreZa.KLNEKit.Utils.KLLwIPDiagnostics
import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import java.util.concurrent.atomic.AtomicBoolean

class TunManagerRuntime(
    private val startBlocking: (KLTUNPlatformAdapter, KLTUNRuntimeConfig) -> Unit = KLTUNManager::startBlocking,
    private val stopBlocking: () -> Unit = KLTUNManager::stopBlocking,
    private val isManagerRunning: () -> Boolean = KLTUNManager::isRunning,
    private val configureNativeLibraryDir: (String) -> Unit = KLLwIPNative::configureAndroidNativeLibraryDir,
    private val nativeLoadError: () -> String? = { KLLwIPNative.lastError.takeUnless { KLLwIPNative.isAvailable } },
    private val lwipDiagnostics: () -> KLLwIPDiagnostics = KLLwIPNative::diagnostics,
    private val tunManagerDiagnostics: () -> KLTUNManagerDiagnosticsSnapshot = KLTUNManager::diagnosticsSnapshot,
    private val packetOutputStats: () -> KLTUNPacketOutputStats = KLTUNManager::packetOutputStats,
) {
    // compareAndSet in start makes a second start throw IllegalStateException until stop resets
    // the flag.
    private val start = AtomicBoolean(false)
    private var session: AndroidTunPacketIO? = null

    fun snapshot(): TunManagerRuntimeSnapshot {
        val runnerStarted = start.get()
        val managerRunning = isManagerRunning()
        val io = session
        val active = io != null && io.running.get()
        val diagnostics = lwipDiagnostics()

        return TunManagerRuntimeSnapshot(
            running = runnerStarted && managerRunning && active,
            nativeStats = snapshotPayload(diagnostics),
            runnerStarted = runnerStarted,
            managerRunning = managerRunning,
            packetIoActive = active,
            packetIoError = io?.lastError?.get(),
            nativeLoadError = nativeLoadError(),
            lwipDiagnostics = diagnostics,
            tunManagerDiagnostics = tunManagerDiagnostics(),
            packetOutputStats = packetOutputStats(),
        )
    }

    /**
     * Points the lwIP binding at the app's native library folder, starts the packet IO's session
     * and hands the manager the TUN through [adapter]; a failed start leaves nothing running.
     */
    fun start(adapter: KLTUNPlatformAdapter, config: KLTUNRuntimeConfig, io: AndroidTunPacketIO, nativeLibraryDir: String?) {
        check(start.compareAndSet(false, true)) { "TUN runtime already started" }
        // Stored before the manager starts, so that stop in the catch below can deactivate and
        // stop it.
        session = io
        try {
            // A null directory skips this step.
            nativeLibraryDir?.let(configureNativeLibraryDir)
            startBlocking(adapter, config)
        } catch (error: Throwable) {
            // stop resets the flag, so a later start can succeed; the original error is then
            // rethrown.
            stop()
            throw error
        }
    }

    fun isActive(): Boolean =
        start.get() && isManagerRunning() && capture()

    fun stop() {
        val runnerWasStarted = start.getAndSet(false)
        val io = session
        // The session is deactivated before the manager stops, and it is only stopped after it is
        // detached from this runtime.
        io?.deactivate()

        // This also stops a manager that is still running even though this runtime never started
        // it or has already stopped.
        if (runnerWasStarted || isManagerRunning()) {
            // Failures are swallowed, so the session is still cleared and stopped.
            runCatching {
                stopBlocking()
            }
        }

        session = null
        io?.stop()
    }

    private fun capture(): Boolean =
        session?.running?.get() == true

    // Layout is packets read, bytes read, packets written, bytes written; all four are zero when
    // there is no session.
    private fun snapshotPayload(diagnostics: KLLwIPDiagnostics): LongArray {
        val stats = session?.let { packetIo ->
            longArrayOf(
                packetIo.packetsRead.get(),
                packetIo.bytesRead.get(),
                packetIo.packetsWritten.get(),
                packetIo.bytesWritten.get(),
            )
        } ?: LongArray(4)
        // Packets lwIP writes straight to the TUN count as written too.
        stats[2] += diagnostics.directTunOutputPackets
        // For example, 1_500 bytes written by the session plus 600 written directly reports 2_100.
        stats[3] += diagnostics.directTunOutputBytes
        return stats
    }
}
