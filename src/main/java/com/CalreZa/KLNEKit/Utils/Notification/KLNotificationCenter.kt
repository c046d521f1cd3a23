package com.CalreZa.KLNEKit.Utils.Notification

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds delegates only weakly, so registering never keeps an object alive. Cleared entries are
 * dropped by post and unregister; keys are never removed from the map.
 */
object KLNotificationCenter {
    private val objects = ConcurrentHashMap<String, CopyOnWriteArrayList<WeakReference<KLNotificationDelegate>>>()

    @JvmStatic
    private fun isStaleOrMatching(delegate: KLNotificationDelegate, reference: WeakReference<KLNotificationDelegate>): Boolean {
        val o = reference.get()
        return o == null || o === delegate
    }

    @JvmStatic
    private fun isReferenceCleared(reference: WeakReference<*>): Boolean {
        return reference.get() == null
    }

    @JvmStatic
    private fun addDelegateIfAbsent(
        delegate: KLNotificationDelegate,
        key: String,
        existing: CopyOnWriteArrayList<WeakReference<KLNotificationDelegate>>?
    ): CopyOnWriteArrayList<WeakReference<KLNotificationDelegate>> {
        val list = existing ?: CopyOnWriteArrayList<WeakReference<KLNotificationDelegate>>()

        var exists = false
        // Duplicates are found by identity, so registering the same object twice for a key keeps
        // one entry.
        for (reference in list) {
            if (reference.get() === delegate) {
                exists = true
                break
            }
        }

        if (!exists) {
            list.add(WeakReference(delegate))
        }

        return list
    }

    fun hasObservers(key: String): Boolean {
        val list = objects[key]
        if (list == null || list.isEmpty()) {
            return false
        }
        // Entries whose referent was collected do not count as observers.
        for (reference in list) {
            if (reference.get() != null) {
                return true
            }
        }
        return false
    }

    /**
     * Post a notification with info
     * @param key The notification's name
     * @param info The data to send
     */
    fun post(key: String, info: Map<String, Any?>) {
        val list = objects[key] ?: return
        // Iterates over a snapshot of the list. Delegates can register or unregister during
        // delivery without error, and anyone removed mid-post still gets this post.
        for (reference in list) {
            reference.get()?.receiveNotification(key, info)
        }
        list.removeIf { isReferenceCleared(it) }
    }

    /**
     * Adds a delegation observer for a notification ID
     * @param key The notification's name
     * @param obj The object to notify
     */
    fun register(key: String, obj: KLNotificationDelegate) {
        // Uses compute so that creating the list and the duplicate check run atomically for each
        // key, even when two threads register the same key at once.
        objects.compute(key) { mapKey, existing ->
            addDelegateIfAbsent(obj, mapKey, existing)
        }
    }

    /**
     * Removes a notification observer
     * @param key The notification's name
     * @param obj The object
     */
    fun unregister(key: String, obj: KLNotificationDelegate) {
        val list = objects[key] ?: return
        // Also drops entries whose referent has already been cleared.
        list.removeIf { reference ->
            isStaleOrMatching(obj, reference)
        }
    }

    /**
     * Remove all delegation observers for the given object
     * @param obj The notification delegation object
     */
    fun unregisterAll(obj: KLNotificationDelegate) {
        for (key in objects.keys()) {
            unregister(key, obj)
        }
    }
}
