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
    private fun isStaleOrMatching(obs: KLNotificationDelegate, noti: WeakReference<KLNotificationDelegate>): Boolean {
        val o = noti.get()
        return o == null || o === obs
    }

    @JvmStatic
    private fun isReferenceCleared(noti: WeakReference<*>): Boolean {
        return noti.get() == null
    }

    @JvmStatic
    private fun addDelegateIfAbsent(
        obs: KLNotificationDelegate,
        payload: String,
        k: CopyOnWriteArrayList<WeakReference<KLNotificationDelegate>>?
    ): CopyOnWriteArrayList<WeakReference<KLNotificationDelegate>> {
        val list = k ?: CopyOnWriteArrayList<WeakReference<KLNotificationDelegate>>()

        var exists = false
        // Duplicates are found by identity, so registering the same object twice for a key keeps
        // one entry.
        for (option in list) {
            if (option.get() === obs) {
                exists = true
                break
            }
        }

        if (!exists) {
            list.add(WeakReference(obs))
        }

        return list
    }

    fun hasObservers(key: String): Boolean {
        val k = objects[key]
        if (k == null || k.isEmpty()) {
            return false
        }
        // Entries whose referent was collected do not count as observers.
        for (option in k) {
            if (option.get() != null) {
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
        val k = objects[key] ?: return
        // Iterates over a snapshot of the list. Delegates can register or unregister during
        // delivery without error, and anyone removed mid-post still gets this post.
        for (obs in k) {
            obs.get()?.receiveNotification(key, info)
        }
        k.removeIf { isReferenceCleared(it) }
    }

    /**
     * Adds a delegation observer for a notification ID
     * @param key The notification's name
     * @param obj The object to notify
     */
    fun register(key: String, obj: KLNotificationDelegate) {
        // Uses compute so that creating the list and the duplicate check run atomically for each
        // key, even when two threads register the same key at once.
        objects.compute(key) { t, u ->
            addDelegateIfAbsent(obj, t, u)
        }
    }

    /**
     * Removes a notification observer
     * @param key The notification's name
     * @param obj The object
     */
    fun unregister(key: String, obj: KLNotificationDelegate) {
        val k = objects[key] ?: return
        // Also drops entries whose referent has already been cleared.
        k.removeIf { u ->
            isStaleOrMatching(obj, u)
        }
    }

    /**
     * Remove all delegation observers for the given object
     * @param obj The notification delegation object
     */
    fun unregisterAll(obj: KLNotificationDelegate) {
        for (k in objects.keys()) {
            unregister(k, obj)
        }
    }
}
