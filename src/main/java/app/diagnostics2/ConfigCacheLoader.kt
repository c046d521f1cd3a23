/*
 * On a cache miss for an app id, reads that app's config row from the owner's database, parses the
 * row's byte payload through the owner and stores the result. It then copies the owner's cache map
 * while holding its lock and returns the entry for that id. A missing row returns null and leaves
 * the cache untouched.
 */
package app.diagnostics2

import app.cache.BoundedCache
import app.cachestore.EntryStore
import app.checks.Preconditions
import com.google.android.gms.internal.measurement.r6_2
import java.util.LinkedHashMap

/**
 * Loads an app's EES config from the database when the cache has no entry for it,
 * then returns that entry from a snapshot of the config cache.
 */
class ConfigCacheLoader(@JvmField val owner: ConfigStore) : BoundedCache(20) {
    override fun loadConfig(key: Any): Any? {
        // A key that is not a String fails this cast with ClassCastException before any check
        // runs.
        val appId = key as String
        Preconditions.requireNotEmpty(appId)
        owner.ensureReady()

        Preconditions.requireNotEmpty(appId)
        val database = owner.component.database
        ServiceComponent.requireInitialized(database)
        val row = database.queryConfig(appId)
        if (row == null) {
            return null
        }

        val logger = (owner.host as ServiceRoot).logger
        ServiceRoot.requireInitialized(logger)
        logger.debug.log(appId, "Populate EES config from database on cache miss. appId")

        owner.storeConfig(appId, owner.parseConfig(appId, row.second as ByteArray))

        val cache = owner.cache
        val snapshot = synchronized(cache.lock as CacheLock) {
            val entries = (cache.store as EntryStore).map.entries
            val size = entries.size
            val copy = LinkedHashMap<Any?, Any?>(size)
            val entriesToCopy = (cache.store as EntryStore).map.entries
            for (entry in entriesToCopy) {
                copy[entry.key] = entry.value
            }
            copy
        }

        // An id absent from the copy gives null, and a value of another type fails the cast.
        return snapshot[appId] as r6_2?
    }
}
