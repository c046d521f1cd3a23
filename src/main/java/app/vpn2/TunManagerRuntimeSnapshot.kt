/*
 * Holds one point-in-time view of TUN runtime state and counters, as returned by
 * TunManagerRuntime.snapshot. Because nativeStats is a LongArray, equality, hashing and text form
 * are written out to use the array's contents rather than its identity. This keeps two snapshots
 * with equal counters equal.
 */
package app.vpn2

import com.CalreZa.KLNEKit.TUN.Core.KLTUNManagerDiagnosticsSnapshot
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNPacketOutputStats
import com.CalreZa.KLNEKit.Utils.KLLwIPDiagnostics

/**
 * running is true only when runnerStarted, managerRunning and packetIoActive are all true.
 * nativeStats holds packets read, bytes read, packets written and bytes written, in that order.
 */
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
    val packetOutputStats: KLTUNPacketOutputStats
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TunManagerRuntimeSnapshot) return false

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
        // contentHashCode matches the contentEquals check above, so equal snapshots hash alike;
        // nullable strings contribute 0 when null.
        result = 31 * result + nativeStats.contentHashCode()
        result = 31 * result + runnerStarted.hashCode()
        result = 31 * result + managerRunning.hashCode()
        result = 31 * result + packetIoActive.hashCode()
        result = 31 * result + (packetIoError?.hashCode() ?: 0)
        result = 31 * result + (nativeLoadError?.hashCode() ?: 0)
        result = 31 * result + lwipDiagnostics.hashCode()
        result = 31 * result + tunManagerDiagnostics.hashCode()
        result = 31 * result + packetOutputStats.hashCode()
        return result
    }

    override fun toString(): String {
        // contentToString prints the counter values, for example [3, 400, 15, 900], rather than
        // the array's type and identity hash.
        return "TunManagerRuntimeSnapshot(running=" + running + ", nativeStats=" + nativeStats.contentToString() + ", runnerStarted=" + runnerStarted + ", managerRunning=" + managerRunning + ", packetIoActive=" + packetIoActive + ", packetIoError=" + packetIoError + ", nativeLoadError=" + nativeLoadError + ", lwipDiagnostics=" + lwipDiagnostics + ", tunManagerDiagnostics=" + tunManagerDiagnostics + ", packetOutputStats=" + packetOutputStats + ")"
    }

}
