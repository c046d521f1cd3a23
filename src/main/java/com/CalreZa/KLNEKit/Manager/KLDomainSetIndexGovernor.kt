package com.CalreZa.KLNEKit.Manager

/**
 * Bounds how many pooled index connections are open at once.
 *
 * Connections are kept in access order; when the cap is exceeded the least recently used ones
 * (other than the one just used) are closed. Android runtimes get a smaller cap than other
 * platforms.
 */
internal object KLDomainSetIndexGovernor {
    private val lock = Any()
    /**
     * The third argument turns on access order, so iteration starts at the least recently used
     * entry and those are evicted first.
     */
    private val openIndexes = LinkedHashMap<KLPooledIndexConnection, Boolean>(16, 0.75f, true)

    @Volatile
    private var limitOverride = -1

    private val defaultLimit: Int = if (isAndroidRuntime()) 24 else 128

    fun noteUse(index: KLPooledIndexConnection) {
        val victims = ArrayList<KLPooledIndexConnection>()
        synchronized(lock) {
            openIndexes[index] = true
            // Example: with limit 24 and 26 open entries, overflow is 2 and the two oldest entries
            // other than index are removed.
            val overflow = openIndexes.size - limit
            if (overflow <= 0) return

            val iterator = openIndexes.keys.iterator()
            while (victims.size < overflow && iterator.hasNext()) {
                val candidate = iterator.next()
                // The index just recorded is never evicted, even when the limit is zero.
                if (candidate === index) continue
                victims.add(candidate)
                iterator.remove()
            }
        }
        // Victims are closed after the lock is released, so a slow close does not block other
        // callers.
        for (victim in victims) {
            victim.closePooledConnection()
        }
    }

    fun forget(index: KLPooledIndexConnection) {
        synchronized(lock) {
            openIndexes.remove(index)
        }
    }

    fun closeAll() {
        val indexes = synchronized(lock) {
            val values = openIndexes.keys.toList()
            openIndexes.clear()
            values
        }
        for (index in indexes) {
            index.closePooledConnection()
        }
    }

    internal val limit: Int
        get() = if (limitOverride >= 0) limitOverride else defaultLimit

    // test-only hooks

    internal fun openConnectionCountForTesting(): Int = synchronized(lock) { openIndexes.size }

    internal fun setLimitForTesting(value: Int) {
        limitOverride = value
    }

    private fun isAndroidRuntime(): Boolean {
        val runtime = (System.getProperty("java.runtime.name") ?: "").lowercase()
        val vm = (System.getProperty("java.vm.name") ?: "").lowercase()
        return runtime.contains("android") || vm.contains("dalvik") || vm.contains("art")
    }
}
