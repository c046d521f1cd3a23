/*
 * Wraps an access-ordered LinkedHashMap whose removeEldestEntry drops the oldest entry once size
 * exceeds limit. Puts and reads through objectForKey both refresh recency, so iteration runs from
 * least to most recently used.
 */
package com.CalreZa.KLNEKit.Utils

/**
 * Bounded access-ordered map that drops the least recently used entry.
 */
class KLLRUCacheDictionary<K, V>(
    val limit: Int,
) {
    private val map = object : LinkedHashMap<K, V>(limit, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean {
            return size > limit
        }
    }

    fun size(): Int = map.size

    /**
     * When full, removes the eldest entry first and returns its value; if that value is null,
     * nothing is removed here and null is returned.
     */
    fun addAndRemoveObject(data: V, forKey: K): V? {
        var output: V? = null
        if (map.size >= limit) {
            output = map.entries.firstOrNull()?.value
            if (output != null) {
                map.remove(map.entries.first().key)
            }
        }
        map[forKey] = data
        return output
    }

    fun addObject(data: V, forKey: K): Int {
        map[forKey] = data
        return map.size
    }

    fun addOrIgnoreObject(data: V, forKey: K): Boolean {
        return if (map.containsKey(forKey)) {
            moveToFirst(forKey)
            false
        } else {
            addObject(data, forKey)
            true
        }
    }

    fun enumerateObjectsUsingBlock(block: (V) -> Boolean) {
        // Snapshot of the values in order from least to most recently used; returning false stops
        // the loop.
        for (value in map.values.toList()) {
            if (!block(value)) break
        }
    }

    /**
     * Re-inserting moves the key to the most recent end. A key mapped to null is removed and not
     * put back.
     */
    fun moveToFirst(key: K) {
        val value = map.remove(key)
        if (value != null) {
            map[key] = value
        }
    }

    fun hasKey(key: K): Boolean = map.containsKey(key)

    /**
     * In this access-ordered map, the read also moves the key to the most recent end.
     */
    fun objectForKey(key: K): V? = map[key]

    fun removeAllObjects() {
        map.clear()
    }

    val upToLimited: Boolean
        get() = map.size >= limit
}
