package com.CalreZa.KLNEKit.Utils

import java.io.File
import java.lang.management.ManagementFactory
import java.nio.charset.StandardCharsets

/**
 * Small, read-only probes of this process's resident memory and CPU time.
 */
object KLProcessResourceReaders {
    private val procStatus = File("/proc/self/status")
    private val procSchedStat = File("/proc/self/schedstat")

    /**
     * Android PSS is read only when /proc is unreadable or has no valid VmRSS line.
     */
    fun residentBytes(): Long? = readText(procStatus)
        ?.let(::parseProcStatusResidentBytes)
        ?: androidPssBytes()

    fun processCpuNanos(): Long? = readText(procSchedStat)
        ?.let(::parseProcSchedStatCpuNanos)
        ?: jvmProcessCpuNanos()

    /**
     * Extract the current VmRSS value as bytes from Linux `/proc/<pid>/status`.
     * Returns null whenever the line is absent, malformed or out of range.
     */
    internal fun parseProcStatusResidentBytes(status: String): Long? {
        // e.g. "VmRSS:   12345 kB" yields 12345 KiB, which is 12,641,280 bytes.
        val kiB = status.lineSequence()
            .firstOrNull { it.startsWith("VmRSS:") }
            ?.substringAfter("VmRSS:")
            ?.trim()
            ?.substringBefore(' ')
            ?.toLongOrNull()
            ?: return null
        // The cap of 2^53 - 1 KiB keeps kiB * 1024 below Long.MAX_VALUE, since (2^53 - 1) * 1024 =
        // 2^63 - 1024.
        if (kiB < 0 || kiB > 9_007_199_254_740_991L) return null
        return kiB * 1024L
    }

    /**
     * Reads PSS (in KiB) through `android.os.Debug` and converts it to bytes.
     * Reflection avoids a compile-time Android dependency.
     */
    private fun androidPssBytes(): Long? = runCatching {
        // getPss is static, so it is invoked with a null receiver.
        val pss = Class.forName("android.os.Debug").getMethod("getPss").invoke(null)
        val kiB = (pss as? Number)?.toLong() ?: return null
        if (kiB < 0L || kiB > 9_007_199_254_740_991L) null else kiB * 1024L
    }.getOrNull()

    /**
     * First field of Linux `/proc/<pid>/schedstat` is cumulative on-CPU
     * time in nanoseconds.
     */
    internal fun parseProcSchedStatCpuNanos(schedStat: String): Long? =
        schedStat.trim().substringBefore(' ').toLongOrNull()?.takeIf { it >= 0L }

    private fun readText(file: File): String? = runCatching {
        // A missing, unreadable or failing file read yields null rather than an exception.
        if (file.isFile && file.canRead()) file.readText(StandardCharsets.UTF_8) else null
    }.getOrNull()

    private fun jvmProcessCpuNanos(): Long? = runCatching {
        val osBean = ManagementFactory.getOperatingSystemMXBean()
        val operatingSystemType = Class.forName(
            "com.sun.management.OperatingSystemMXBean",
        )
        // This return leaves jvmProcessCpuNanos with null, since runCatching is inline.
        if (!operatingSystemType.isInstance(osBean)) return null
        val result = operatingSystemType.getMethod("getProcessCpuTime").invoke(osBean)
        (result as? Number)?.toLong()?.takeIf { it >= 0L }
    }.getOrNull()
}
