/*
 * Pools multiplexed HTTP/2 links per key. Each caller gets a pooled link with a free slot, or a
 * new link is dialed when none qualifies. acquireLink claims a slot under one lock, and
 * releaseLink gives it back, closing the link once it is idle and retired, closed or past its
 * unreusableAt time. A dial reports its outcome through connectionSettled, which may fire before
 * the builder returns, so buildEntryLocked parks that early result and replays it. Completions and
 * close calls are queued and run only after the lock is released.
 */
package com.CalreZa.KLNEKit.Network

internal object KLXHTTPMuxManager {
    /**
     * Guards the pool and every entry's mutable fields; every read and write of them goes through
     * synchronized(lock).
     */
    private val lock = Any()
    /**
     * Entries per key in insertion order; acquireLink takes the first one that accepts more, so
     * earlier links fill before later ones. A key is removed once its list is empty.
     */
    private val pool = hashMapOf<String, MutableList<KLXHTTPMuxEntry>>()

    fun acquireLink(
        key: String,
        limits: KLXHTTPMuxLimits,
        builder: ((Boolean, Exception?) -> Unit) -> KLXHTTPH2Link?,
        completion: (KLXHTTPH2Link?, Exception?) -> Unit
    ) {
        // Completions collected under the lock are run only after it is released.
        val tasks = mutableListOf<() -> Unit>()
        synchronized(lock) {
            val entries = pool.getOrPut(key) { mutableListOf() }
            pruneEntries(entries)
            // A non-positive cap counts as one claim per link, e.g. maxConcurrency 0 lets each
            // pooled link carry a single session at a time.
            val maxConcurrency = if (limits.maxConcurrency > 0) limits.maxConcurrency else 1
            val target = entries.firstOrNull { entryAcceptsMore(it, limits, maxConcurrency) }
            if (target != null) {
                target.claimedSlots += 1 // reserved for this caller before it is ever handed out
                // Unlike claimedSlots, servedSessions is never decremented, so it counts every
                // session the link has been handed.
                target.servedSessions += 1
                // A link that has served its last permitted session closes when that session is released.
                if (reuseSpent(target, limits)) target.retired = true
                // A link still dialing queues the caller; settleLocked later answers it with the
                // link or the error.
                if (target.connecting) {
                    target.waiters.add(completion)
                } else {
                    val link = target.link
                    tasks.add { completion(link, null) }
                }
            } else {
                // Zero or negative maxConnections means no limit on pooled links.
                val maxConnections = if (limits.maxConnections > 0) limits.maxConnections else Int.MAX_VALUE
                // With a null key the extra entry never joins the pool, so settleLocked skips pool
                // cleanup, and releaseLink, not finding the link under its key, closes it on
                // release.
                if (entries.size >= maxConnections) {
                    // The pool is full: dial an extra link that is not kept in the pool.
                    buildEntryLocked(builder, null, completion, tasks)
                } else {
                    val entry = buildEntryLocked(builder, key, completion, tasks)
                    // A dial that failed synchronously has already answered its waiter with the
                    // error and is left out; one still connecting is added with its first claim
                    // counted.
                    if (!entry.failed) {
                        entry.claimedSlots = 1
                        entry.servedSessions = 1
                        if (reuseSpent(entry, limits)) entry.retired = true
                        entries.add(entry)
                    }
                }
            }
            // Drops the key created by getOrPut when nothing is pooled under it, e.g. after a
            // failed first dial.
            if (entries.isEmpty()) pool.remove(key)
        }
        tasks.forEach { it() }
    }

    fun releaseLink(link: KLXHTTPH2Link, key: String) {
        val closeLink = synchronized(lock) {
            // A link that is not pooled is closed right away.
            val entries = pool[key] ?: return@synchronized link
            val entry = entries.firstOrNull { it.link === link } ?: return@synchronized link
            // The guard keeps the count from going negative on an extra release.
            if (entry.claimedSlots > 0) entry.claimedSlots -= 1
            // An idle healthy link stays pooled; a retired, closed or expired one is closed once its
            // last claim is gone.
            val expired = link.unreusableAt > 0 && System.currentTimeMillis() >= link.unreusableAt
            // A link still claimed is never closed here, even when retired; the release that drops
            // the last claim closes it.
            val shouldClose = entry.claimedSlots == 0 && (entry.retired || link.retired || link.isClosed || expired)
            if (shouldClose) entries.remove(entry)
            if (entries.isEmpty()) pool.remove(key)
            if (shouldClose) link else null
        }
        // Closing happens after the lock is released.
        closeLink?.close()
    }

    // Marks every entry retired. Idle entries are removed and their links closed; claimed or
    // connecting ones stay until they are released.
    fun retireAll() {
        val closable = mutableListOf<KLXHTTPH2Link>()
        synchronized(lock) {
            val poolIterator = pool.entries.iterator()
            while (poolIterator.hasNext()) {
                val entries = poolIterator.next().value
                val iterator = entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    entry.retired = true
                    entry.link?.markRetired()
                    if (!entry.connecting && entry.claimedSlots == 0) {
                        entry.link?.let(closable::add)
                        iterator.remove()
                    }
                }
                if (entries.isEmpty()) poolIterator.remove()
            }
        }
        closable.forEach { it.close() }
    }

    // Hard reset that bypasses the claim check and force-closes every link.
    fun reset() {
        val closable = mutableListOf<KLXHTTPH2Link>()
        synchronized(lock) {
            pool.values.forEach { entries ->
                entries.forEach {
                    it.retired = true
                    it.link?.let(closable::add)
                }
            }
            // Entries still connecting lose their place; if such a dial later fails, settleLocked
            // finds no list for the key and only notifies waiters.
            pool.clear()
        }
        closable.forEach { it.forceClose() }
    }

    /**
     * Creates an entry in connecting state with the caller as its first waiter and starts the
     * dial, whose callback routes the outcome to connectionSettled. Must be called with the lock
     * held.
     */
    private fun buildEntryLocked(
        builder: ((Boolean, Exception?) -> Unit) -> KLXHTTPH2Link?,
        key: String?,
        initialWaiter: (KLXHTTPH2Link?, Exception?) -> Unit,
        tasks: MutableList<() -> Unit>
    ): KLXHTTPMuxEntry {
        val entry = KLXHTTPMuxEntry(null, true, 0, 0)
        entry.waiters.add(initialWaiter)
        val dial = builder { success, error ->
            connectionSettled(entry, key, success, error)
        }
        entry.link = dial
        // The connection may have settled before the link was assigned.
        entry.earlyResult?.let {
            entry.earlyResult = null
            // The early outcome is applied under the caller's lock, and its completions go into
            // the caller's tasks.
            settleLocked(entry, key, it.first, it.second, tasks)
        }
        return entry
    }

    /**
     * Because the JVM lock is reentrant, a builder that reports synchronously lands here while
     * buildEntryLocked still holds the lock and before entry.link is set, so the outcome is parked
     * in earlyResult instead.
     */
    private fun connectionSettled(entry: KLXHTTPMuxEntry, key: String?, success: Boolean, error: Exception?) {
        val tasks = mutableListOf<() -> Unit>()
        synchronized(lock) {
            if (entry.link == null) {
                entry.earlyResult = success to error
                return
            }
            // Ignores any further report once the entry has settled.
            if (!entry.connecting) return
            settleLocked(entry, key, success, error, tasks)
        }
        tasks.forEach { it() }
    }

    private fun settleLocked(
        entry: KLXHTTPMuxEntry,
        key: String?,
        success: Boolean,
        error: Exception?,
        tasks: MutableList<() -> Unit>
    ) {
        entry.connecting = false
        // Waiters are copied and cleared before answering, so each is called exactly once and
        // later acquirers see the entry as settled.
        val waiters = entry.waiters.toList()
        entry.waiters.clear()
        if (success) {
            val link = entry.link
            waiters.forEach { waiter ->
                tasks.add { waiter(link, null) }
            }
        } else {
            // A failed entry is taken out of its key's list; an entry dialed with a null key has
            // no list to leave.
            entry.failed = true
            if (key != null) {
                val entries = pool[key]
                entries?.remove(entry)
                if (entries?.isEmpty() == true) pool.remove(key)
            }
            waiters.forEach { waiter ->
                tasks.add { waiter(null, error) }
            }
        }
    }

    // A positive maxReuseTimes caps the sessions one link serves.
    private fun reuseSpent(entry: KLXHTTPMuxEntry, limits: KLXHTTPMuxLimits): Boolean =
        limits.maxReuseTimes > 0 && entry.servedSessions >= limits.maxReuseTimes

    /**
     * An entry can take one more claim only if it and its link are live, under the reuse cap,
     * unexpired and below perConnectionCap claims. Expiry counts only when maxLifetime is
     * positive. With a cap of 2, one claim accepts and two reject.
     */
    private fun entryAcceptsMore(
        entry: KLXHTTPMuxEntry,
        limits: KLXHTTPMuxLimits,
        perConnectionCap: Int
    ): Boolean {
        if (entry.retired || entry.failed) return false
        val link = entry.link ?: return false
        if (link.retired || link.isClosed) return false
        if (reuseSpent(entry, limits)) return false
        if (limits.maxLifetime > 0 && link.unreusableAt > 0 && System.currentTimeMillis() >= link.unreusableAt) return false
        if (entry.claimedSlots >= perConnectionCap) return false
        return true
    }

    /**
     * Drops entries whose link is missing or closed, or whose dial failed, as long as no waiter is
     * still queued on them; it neither closes links nor looks at claims.
     */
    private fun pruneEntries(entries: MutableList<KLXHTTPMuxEntry>) {
        entries.removeAll {
            val link = it.link
            val isClosed = link == null || link.isClosed
            (isClosed || it.failed) && it.waiters.isEmpty()
        }
    }

    internal fun claimedSlotsForTesting(key: String): List<Int> =
        synchronized(lock) { pool[key]?.map { it.claimedSlots } ?: emptyList() }

    fun limitsEnableMux(limits: KLXHTTPMuxLimits): Boolean = limits.enablesMux()
}
