/*
 * Holds platform-dependent limits and feature switches. Each limit function takes a constrained
 * flag that defaults to the platform check and returns a smaller value when it is true. A non-null
 * testing override replaces runtime detection for its switch. isConstrainedPlatform re-reads
 * system properties on every access, while the two feature switches use the per-process cached
 * result.
 */
package com.CalreZa.KLNEKit.Utils

/** Explicit policy gate for platform-constrained runtime adaptations. */
object KLPlatformGate {
    @Volatile
    var constrainedOverrideForTesting: Boolean? = null

    @Volatile
    var addressFamilyHealthOverrideForTesting: Boolean? = null

    @Volatile
    var offlineGuardOverrideForTesting: Boolean? = null

    /** Android runtime detection, computed once per process. */
    private val cachedAndroidRuntime: Boolean by lazy(LazyThreadSafetyMode.PUBLICATION) { isAndroidRuntime() }

    /**
     * Not cached, so an override set or cleared later takes effect on the next read.
     */
    val isConstrainedPlatform: Boolean
        get() = constrainedOverrideForTesting ?: isAndroidRuntime()

    val addressFamilyHealthEnabled: Boolean
        get() = addressFamilyHealthOverrideForTesting ?: cachedAndroidRuntime

    /** Enabled on Android unless overridden for testing. */
    val offlineGuardEnabled: Boolean
        get() = offlineGuardOverrideForTesting ?: cachedAndroidRuntime

    private fun isAndroidRuntime(): Boolean {
        val runtime = (System.getProperty("java.runtime.name") ?: "").lowercase()
        val vm = (System.getProperty("java.vm.name") ?: "").lowercase()
        // Substring matches on the lowercased runtime and VM names; a missing property never
        // matches.
        return runtime.contains("android") || vm.contains("dalvik") || vm.contains("art")
    }

    /**
     * Shifting by 20 multiplies by 1 MiB, so this is 2 MiB when constrained and 8 MiB otherwise.
     */
    fun maximumCapturePendingWriteBytes(
        constrained: Boolean = isConstrainedPlatform,
    ): Long = if (constrained) 2L shl 20 else 8L shl 20

    fun maximumOutstandingScriptSourceLoads(
        constrained: Boolean = isConstrainedPlatform,
    ): Int = if (constrained) 8 else 32

    fun maximumScriptSourceBytes(
        constrained: Boolean = isConstrainedPlatform,
    ): Int = if (constrained) 512 * 1024 else 1024 * 1024

    fun consoleResidentRequestBytes(
        constrained: Boolean = isConstrainedPlatform,
    ): Long = if (constrained) 1L shl 20 else 8L shl 20

    /** DNS record cache size used on constrained platforms when none is requested. */
    const val DEFAULT_DNS_RECORD_CACHE_SIZE = 200

    /**
     * The default uses the cached detection instead of isConstrainedPlatform, though the testing
     * override still applies.
     */
    fun maximumPendingReportResults(
        constrained: Boolean = constrainedOverrideForTesting ?: cachedAndroidRuntime,
    ): Int = if (constrained) 512 else 4096

    /**
     * Int.MAX_VALUE leaves unconstrained platforms effectively uncapped.
     */
    fun maximumTailscalePeers(
        constrained: Boolean = isConstrainedPlatform,
    ): Int = if (constrained) 256 else Int.MAX_VALUE

    fun maximumStoredMITMCertificates(
        constrained: Boolean = isConstrainedPlatform,
    ): Int = if (constrained) 128 else 512

    /**
     * A positive requested size wins. Otherwise constrained platforms get the
     * default cache size and others get -1.
     */
    fun dnsRecordCacheSizeForRequested(
        requested: Int,
        constrained: Boolean = isConstrainedPlatform,
    ): Int {
        // For example, a request of 50 gives 50 everywhere, while 0 gives 200 when constrained and
        // -1 otherwise.
        if (requested > 0) return requested
        if (constrained) return DEFAULT_DNS_RECORD_CACHE_SIZE
        return -1
    }
}
