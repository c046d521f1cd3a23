/*
 * Pools reusable holders for SQL text and bound arguments so that a statement's parameters can be
 * recorded now and replayed later onto a real binder. obtain takes the smallest pooled holder
 * whose capacity fits the argument count, or builds a new one. The caller binds values through the
 * SqlBinder methods, bindTo replays them, and release puts the holder back. The pool is one
 * TreeMap keyed by capacity and shared by all instances, and it is guarded by synchronizing on the
 * map itself.
 */
package app.query

import java.util.TreeMap
import app.sqlite.SqlBinder
import app.sqlite.SqlBindable

class PreparedQuery(val capacity: Int) : SqlBindable, SqlBinder {
    @JvmField
    @Volatile
    var sql: String? = null
    /**
     * Number of parameters that bindTo replays; it can be smaller than capacity when a larger
     * pooled holder is reused.
     */
    var argCount: Int = 0
    /**
     * Arrays are sized capacity + 1 because SQLite parameter indexes start at 1, so slot 0 is
     * never used. Type codes: 1 null, 2 long, 3 double, 4 string, 5 blob.
     */
    val types = IntArray(capacity + 1)
    val longs = LongArray(capacity + 1)
    val doubles = DoubleArray(capacity + 1)
    val strings = arrayOfNulls<String>(capacity + 1)
    val blobs = arrayOfNulls<ByteArray>(capacity + 1)

    override fun bindTo(binder: SqlBinder) {
        // A slot whose code is still 0 matches no branch and binds nothing.
        for (i in 1..argCount) {
            when (types[i]) {
                1 -> binder.bindNull(i)
                2 -> binder.bindLong(i, longs[i])
                3 -> binder.bindDouble(doubles[i], i)
                4 -> binder.bindString(i, requireNotNull(strings[i]))
                5 -> binder.bindBlob(i, requireNotNull(blobs[i]))
            }
        }
    }

    override fun close() {}

    override fun bindNull(index: Int) {
        types[index] = 1
    }

    override fun bindLong(index: Int, value: Long) {
        types[index] = 2
        longs[index] = value
    }

    override fun bindDouble(value: Double, index: Int) {
        types[index] = 3
        doubles[index] = value
    }

    override fun bindString(index: Int, value: String) {
        types[index] = 4
        strings[index] = value
    }

    override fun bindBlob(index: Int, value: ByteArray) {
        types[index] = 5
        blobs[index] = value
    }

    fun release() {
        synchronized(pool) {
            // A holder already pooled with the same capacity is replaced by this one.
            pool[this.capacity] = this
            // The pool grows to 16 entries, then drops the 6 with the largest capacities, which
            // leaves 10.
            if (pool.size > 15) {
                var toRemove = pool.size - 10
                val iter = pool.descendingKeySet().iterator()
                while (toRemove-- > 0) {
                    iter.next()
                    iter.remove()
                }
            }
        }
    }

    companion object {
        val pool = TreeMap<Int, PreparedQuery>()
        fun obtain(argCount: Int, sql: String): PreparedQuery {
            synchronized(pool) {
                // Picks the smallest capacity that is at least argCount. For example, with pooled
                // capacities 2, 5 and 9, a request for 4 takes the holder of capacity 5.
                val entry = pool.ceilingEntry(argCount)
                if (entry != null) {
                    return pool.remove(entry.key)!!.apply {
                        this.sql = sql
                        this.argCount = argCount
                    }
                }
            }
            return PreparedQuery(argCount).apply {
                this.sql = sql
                this.argCount = argCount
            }
        }
    }

    override fun getSql(): String {
        // Throws IllegalStateException if no SQL has been set.
        return checkNotNull(sql)
    }
}
