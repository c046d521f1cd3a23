/*
 * Keeps a set of instances, compared by reference, without keeping them alive. Every operation
 * takes the one lock, and add, remove and snapshot drop entries whose referent was collected as
 * they walk the list. snapshot copies the live referents out, so callers can iterate without
 * holding the lock; size and isNotEmpty are built on it.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.lang.ref.WeakReference

/**
 * 弱引用注册表——内部持有 WeakReference，所有读写都在同一把锁内完成。
 *
 * 只持有实例的弱引用，不阻止 GC 回收已不再使用的对象。
 *
 * 提供 add / remove / snapshot 操作，snapshot 返回存活对象的快照列表。
 */
class KLTailscaleWeakRegistry<T : Any> {
    private val lock = Any()

    /** 内部存储弱引用列表，回收后的条目在 add / remove / snapshot 时被清理 */
    private val entries = ArrayList<WeakReference<T>>()

    /** 注册实例（按引用去重） */
    fun add(value: T) {
        // The whole list is walked even after a match is found, so every cleared reference is
        // pruned on each add.
        synchronized(lock) {
            // 先清理已回收的空引用，同时检查是否已有相同实例
            var alreadyRegistered = false
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                val ref = iterator.next()
                val existing = ref.get()
                when {
                    existing == null -> iterator.remove() // 清理已回收的引用
                    existing === value -> alreadyRegistered = true // 已有相同实例
                }
            }
            if (!alreadyRegistered) {
                entries.add(WeakReference(value))
            }
        }
    }

    /** 移除实例（同时清理已回收的引用） */
    fun remove(value: T) {
        synchronized(lock) {
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                val existing = iterator.next().get()
                // Matching is by identity: an object that is equal by equals but is a different
                // instance stays registered.
                if (existing == null || existing === value) {
                    iterator.remove()
                }
            }
        }
    }

    /** 清空所有条目 */
    fun clear() {
        synchronized(lock) {
            entries.clear()
        }
    }

    /** 返回当前存活实例的快照列表 */
    fun snapshot(): List<T> {
        synchronized(lock) {
            // Capacity is the list size before pruning, which is an upper bound on the live count.
            val result = ArrayList<T>(entries.size)
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                val ref = iterator.next()
                val value = ref.get()
                if (value != null) {
                    result.add(value)
                } else {
                    iterator.remove()
                }
            }
            return result
        }
    }

    /** 当前存活实例数量 */
    val size: Int get() = snapshot().size

    /** 是否非空（至少有一个存活实例） */
    val isNotEmpty: Boolean get() = snapshot().isNotEmpty()
}
