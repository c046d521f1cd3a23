/*
 * Provides a MutableMap whose contents live in snapshot state records, each holding an immutable
 * persistent map. Reads take the record readable in the current snapshot, while writes use an
 * optimistic loop. A write reads the current map and its modification count, builds a changed
 * copy, and commits it to the writable record only if the count is unchanged, retrying otherwise.
 * Writes that leave the map equal to its previous contents return early without committing or
 * notifying.
 */
package app.crypto.mac

import x0.PersistentMap
import z0.PersistentHashMap

/**
 * Observable [MutableMap] whose contents are kept in snapshot state records,
 * each holding a persistent map.
 */
class SnapshotStateMap<K, V> : StateRecordHolder, MutableMap<K, V> {

    /**
     * The first record is tagged with the id of the snapshot that creates the map; when that
     * snapshot is not the global one, a second empty record with id 1 is chained after it.
     */
    @JvmField
    var head: StateMapStateRecord<K, V> = currentSnapshot().let { snapshot ->
        StateMapStateRecord<K, V>(
            snapshot.snapshotId,
            PersistentHashMap.emptyOf()
        ).also { initial ->
            if (snapshot !is GlobalSnapshot) {
                initial.next = StateMapStateRecord<K, V>(
                    1,
                    PersistentHashMap.emptyOf()
                )
            }
        }
    }

    /**
     * The three views share this map and differ only in the selector 0, 1 or 2 for entries, keys
     * or values.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<K, V>> = StateMapView(this, 0)

    override val keys: MutableSet<K> = StateMapView(this, 1)

    override val values: MutableCollection<V> = StateMapView(this, 2)

    override fun getFirstStateRecord(): StateRecord = head

    @Suppress("UNCHECKED_CAST")
    override fun setFirstStateRecord(value: StateRecord?) {
        // A record that is not a StateMapStateRecord makes this cast throw ClassCastException.
        head = value as StateMapStateRecord<K, V>
    }

    override val size: Int
        get() = readableRecord().map.size

    override fun containsKey(key: K): Boolean =
        readableRecord().map.containsKey(key)

    override fun containsValue(value: V): Boolean =
        readableRecord().map.containsValue(value)

    override fun get(key: K): V? =
        readableRecord().map[key]

    override fun isEmpty(): Boolean =
        readableRecord().map.isEmpty()

    override fun clear() {
        val map = PersistentHashMap.emptyOf<K, V>()
        withCurrent {
            // The write is skipped only when the current record already holds this very instance;
            // an equal but distinct empty map is still replaced and counted as a modification.
            if (it.map !== map) withMutable {
                synchronized(sync) {
                    it.map = map
                    it.modification++
                }
            }
        }
    }

    override fun put(key: K, value: V): V? {
        var oldValue: V?
        do {
            // The map and its modification count are read together under sync, so tryCommit
            // compares against the count that belongs to this map.
            val (map, modification) = synchronized(sync) {
                withCurrent { it.map to it.modification }
            }
            val builder = map.builder()
            oldValue = builder.put(key, value)
            val newMap = builder.build()
            // Comparison is by equality, so for {a=1}, put(a, 1) returns 1 without committing a
            // new map or notifying a write.
            if (newMap == map) return oldValue
        } while (
            !withMutable { tryCommit(it, newMap, modification) }
        )
        // After a retry, oldValue comes from the latest attempt's map, not from the first read.
        return oldValue
    }

    override fun putAll(from: Map<out K, V>) {
        do {
            val (map, modification) = synchronized(sync) {
                withCurrent { it.map to it.modification }
            }
            val builder = map.builder()
            builder.putAll(from)
            val newMap = builder.build()
            if (newMap == map) return
        } while (!withMutable { tryCommit(it, newMap, modification) })
    }

    override fun remove(key: K): V? {
        var oldValue: V?
        do {
            val (map, modification) = synchronized(sync) {
                withCurrent { it.map to it.modification }
            }
            val builder = map.builder()
            oldValue = builder.remove(key)
            val newMap = builder.build()
            if (newMap == map) return oldValue
        } while (!withMutable { tryCommit(it, newMap, modification) })
        return oldValue
    }

    fun readableRecord(): StateMapStateRecord<K, V> =
        readable(head, this)

    private inline fun <R> withCurrent(block: (StateMapStateRecord<K, V>) -> R): R =
        block(current(head))

    // Runs block on the record writable in the current snapshot, then reports the write.
    private inline fun <R> withMutable(block: (StateMapStateRecord<K, V>) -> R): R {
        val snapshot: Snapshot
        // The writable record is chosen under lock, but notifyWrite runs after the lock is
        // released.
        val result = synchronized(lock) {
            snapshot = currentSnapshot()
            block(writableRecord(head, this, snapshot))
        }
        notifyWrite(snapshot, this)
        return result
    }

    // Stores newMap only if the record was not modified since modification was read.
    private fun tryCommit(
        state: StateMapStateRecord<K, V>,
        newMap: PersistentMap<K, V>,
        modification: Int,
    ): Boolean = synchronized(sync) {
        // If another writer committed in between, the counts differ and the caller rebuilds from
        // fresh state; for example, reading 3 and then finding 4 returns false.
        if (state.modification == modification) {
            state.map = newMap
            state.modification += 1
            true
        } else {
            false
        }
    }

    override fun toString(): String =
        "SnapshotStateMap(value=${withCurrent { it.map }})@${hashCode()}"
}
