/*
 * Keeps at most limit items in a LinkedList, most recent first, and evicts from the tail. Each add
 * or move first removes an equal element before pushing to the front, so equal items do not pile
 * up.
 */
package com.CalreZa.KLNEKit.Utils

import java.util.LinkedList

/**
 * Bounded list that keeps the most recently added or moved objects at the front.
 */
class KLLRUCacheArray<T>(
    val limit: Int,
) {
    private val list = LinkedList<T>()

    fun size(): Int = list.size

    fun addAndRemoveObject(data: T): T? {
        // Eviction runs before the duplicate removal, so re-adding an item already in a full list
        // still drops the last element; the evicted item or null is returned.
        val removed = if (list.size >= limit) list.removeLast() else null
        list.remove(data)
        list.addFirst(data)
        return removed
    }

    fun addObject(data: T): Int {
        list.remove(data)
        list.addFirst(data)
        // With a limit of 0 or below, this trims the list to empty and 0 is returned.
        while (list.size > limit) {
            list.removeLast()
        }
        return list.size
    }

    fun addOrIgnoreObject(data: T): Boolean {
        return if (list.contains(data)) {
            moveObjectToFirst(data)
            false
        } else {
            addObject(data)
            true
        }
    }

    fun removeAllObjects() {
        list.clear()
    }

    fun enumerateObjectsUsingBlock(block: (T) -> Boolean) {
        // Iterates a snapshot, so the block may change the cache; returning false stops the loop.
        for (obj in list.toList()) {
            if (!block(obj)) break
        }
    }

    fun enumerateAndRemoveObjectsUsingBlock(block: (T) -> Boolean) {
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val obj = iterator.next()
            // Here a true result removes the element, and every element is visited.
            if (block(obj)) {
                iterator.remove()
            }
        }
    }

    fun moveObjectToFirst(data: T) {
        list.remove(data)
        list.addFirst(data)
    }

    val upToLimited: Boolean
        get() = list.size >= limit
}
