/*
 * Holds one reading of the TUN runtime, as returned by TunManagerRuntime.snapshot: its start
 * flags, errors, native counters and diagnostics. Every field takes part in equality. hashCode
 * mixes the same fields in the same order using the usual 31 multiplier, so equal snapshots hash
 * equally.
 */
package app.callbacks2

import com.CalreZa.KLNEKit.TUN.Core.KLTUNManagerDiagnosticsSnapshot
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNPacketOutputStats
import com.CalreZa.KLNEKit.Utils.KLLwIPDiagnostics

data class TunManagerRuntimeSnapshot(
    val running: Boolean,
    val nativeStats: LongArray,
    val runnerStarted: Boolean,
    val managerRunning: Boolean,
    val packetIoActive: Boolean,
    val packetIoError: String?,
    val nativeLoadError: String?,
    val lwipDiagnostics: KLLwIPDiagnostics,
    val tunManagerDiagnostics: KLTUNManagerDiagnosticsSnapshot,
    val packetOutputStats: KLTUNPacketOutputStats,
) {
    // Stats are compared by content rather than by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TunManagerRuntimeSnapshot) return false
        // The other fields use their own equals, so the diagnostics and stats types decide how
        // they compare.
        return running == other.running &&
            nativeStats.contentEquals(other.nativeStats) &&
            runnerStarted == other.runnerStarted &&
            managerRunning == other.managerRunning &&
            packetIoActive == other.packetIoActive &&
            packetIoError == other.packetIoError &&
            nativeLoadError == other.nativeLoadError &&
            lwipDiagnostics == other.lwipDiagnostics &&
            tunManagerDiagnostics == other.tunManagerDiagnostics &&
            packetOutputStats == other.packetOutputStats
    }

    override fun hashCode(): Int {
        var result = running.hashCode()
        // Uses contentHashCode to agree with contentEquals, so equal counters such as [1, 2, 3, 4]
        // hash alike even when held in separate arrays.
        result = 31 * result + nativeStats.contentHashCode()
        result = 31 * result + runnerStarted.hashCode()
        result = 31 * result + managerRunning.hashCode()
        result = 31 * result + packetIoActive.hashCode()
        // A null error hashes as 0.
        result = 31 * result + (packetIoError?.hashCode() ?: 0)
        result = 31 * result + (nativeLoadError?.hashCode() ?: 0)
        result = 31 * result + lwipDiagnostics.hashCode()
        result = 31 * result + tunManagerDiagnostics.hashCode()
        result = 31 * result + packetOutputStats.hashCode()
        return result
    }
}
