/*
 * Computes process CPU usage as a percentage of the wall time between consecutive sample calls,
 * and reads resident memory, all through injectable providers. Each sample stores its readings as
 * the baseline for the next one, and reset only sets a new baseline. Synchronized methods keep the
 * baseline pair consistent across threads.
 */
package com.CalreZa.KLNEKit.Utils

class KLProcessResourceSampler(
    private val residentBytesProvider: () -> Long? = { KLProcessResourceReaders.residentBytes() },
    private val processCpuNanosProvider: () -> Long? = { KLProcessResourceReaders.processCpuNanos() },
    private val monotonicNanosProvider: () -> Long = { System.nanoTime() },
) {
    private var previousProcessCpuNanos: Long? = null
    private var previousWallNanos: Long? = null

    @Synchronized
    fun reset() {
        previousProcessCpuNanos = processCpuNanosProvider()
        previousWallNanos = monotonicNanosProvider()
    }

    @Synchronized
    fun sample(): KLProcessResourceSnapshot {
        val currentProcessCpuNanos = processCpuNanosProvider()
        val currentWallNanos = monotonicNanosProvider()
        val previousCpu = previousProcessCpuNanos
        val previousWall = previousWallNanos

        previousProcessCpuNanos = currentProcessCpuNanos
        previousWallNanos = currentWallNanos

        // Yields null on the first sample without reset, when the CPU counter goes backwards, or
        // when no wall time has passed.
        val cpuPercent = if (
            currentProcessCpuNanos == null ||
            previousCpu == null ||
            previousWall == null ||
            currentProcessCpuNanos < previousCpu ||
            currentWallNanos <= previousWall
        ) {
            null
        } else {
            (currentProcessCpuNanos - previousCpu).toDouble() /
                (currentWallNanos - previousWall).toDouble() * 100.0
        }

        return KLProcessResourceSnapshot(
            residentBytes = residentBytesProvider().takeIf { it != null && it >= 0 },
            cpuPercent = cpuPercent?.takeIf { it.isFinite() && it >= 0.0 },
        )
    }
}
