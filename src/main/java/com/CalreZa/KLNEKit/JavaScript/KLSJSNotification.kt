package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter

/**
 * `$notification.post(title, subtitle, body, options)`.
 *
 * Records the exact payload so posted notifications can be inspected. When user
 * notifications are disabled, the record remains available but `delivered` is
 * false and no Notification Center event is emitted.
 */
class KLSJSNotification {

    fun post(title: String?, subtitle: String?, body: String?, userInfo: Map<String, Any?>? = null) {
        // Read once so the recorded `delivered` matches whether the event is actually posted.
        val enabled = Companion.userNotificationsEnabled
        val options = userInfoFromOptions(userInfo)
        synchronized(Companion.lock) {
            Companion.lastPostedPayload = mapOf(
                "title" to title.orEmpty(),
                "subtitle" to subtitle.orEmpty(),
                "body" to body.orEmpty(),
                "userInfo" to options,
                "delivered" to enabled
            )
        }
        // The payload is recorded before this check, so disabled posts are still inspectable.
        if (!enabled) return
        val level = KLLogLevel.Developer
        // Logs only when Developer is within the file log level and logging is not switched off.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[JS] notification posted: ${KLLogManager.redactedString(title, 80)}" }, level)
        }
        KLNotificationCenter.post(
            "KLSJSNotificationPostedNotification",
            mapOf(
                "title" to title.orEmpty(),
                "subtitle" to subtitle.orEmpty(),
                "body" to body.orEmpty(),
                "userInfo" to options
            )
        )
    }

    companion object {
        @Volatile
        var userNotificationsEnabled: Boolean = true

        var lastPostedPayload: Map<String, Any?>? = null
            private set

        fun resetLastPostedPayloadForTesting() {
            synchronized(lock) {
                lastPostedPayload = null
            }
        }

        /**
         * Normalizes `post(title, subtitle, body, options)` options:
         * - keys are matched lower-cased
         * - `action` is kept lower-cased when not empty
         * - a non-empty `url` is passed through and implies `action: "open-url"`
         *   when no action was given
         * - `auto-dismiss` keeps numbers and parses numeric strings
         *
         * Other option keys are ignored, with one warning per key.
         */
        fun userInfoFromOptions(options: Map<String, Any?>?): Map<String, Any?> {
            val out = linkedMapOf<String, Any?>()
            if (options.isNullOrEmpty()) return out
            // Read by the first key that lower-cases to "action", so a key like "Action" is honoured
            // the same way as "action".
            val action = (options.entries.firstOrNull { it.key.lowercase() == "action" }?.value as? String)?.lowercase()
            for ((rawKey, value) in options) {
                val lowerKey = rawKey.lowercase()
                when (lowerKey) {
                    "action" -> if (!action.isNullOrEmpty()) out["action"] = action
                    "url" -> if (value is String && value.isNotEmpty()) {
                        out["url"] = value
                        // An empty action string is non-null, so {"action": "", "url": "u"} yields
                        // only url and no open-url.
                        if (action == null) out["action"] = "open-url"
                    }
                    "auto-dismiss" -> when (value) {
                        is Number -> out["auto-dismiss"] = value
                        is String -> out["auto-dismiss"] = objCDoubleValue(value)
                    }
                    else -> {
                        // add() is true only for the first occurrence, and the set is never
                        // cleared, so each lower-cased key warns at most once per process.
                        if (synchronized(warnedKeys) { warnedKeys.add(lowerKey) }) {
                            val level = KLLogLevel.Warning
                            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                                KLLogManager.logSection != KLLogSection.None.mask
                            ) {
                                KLLogManager.logFromCaller(
                                    { "\$notification.post option '${KLLogManager.redactedString(lowerKey, 40)}' is not supported and was ignored" },
                                    level
                                )
                            }
                        }
                    }
                }
            }
            return out
        }

        /**
         * Like Objective-C's `doubleValue`: parses an optional leading numeric prefix and
         * returns 0.0 when there is no valid digits prefix (never `null`).
         */
        private val LEADING_NUMBER = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")

        private fun objCDoubleValue(value: String): Double {
            val t = value.trim()
            // " 2.5s" gives 2.5, "1e3x" gives 1000.0, "3." gives 3.0, "abc" gives 0.0.
            return LEADING_NUMBER.find(t)?.value?.toDoubleOrNull() ?: 0.0
        }

        private val warnedKeys = mutableSetOf<String>()
        /**
         * Guards lastPostedPayload writes; warnedKeys uses its own monitor.
         */
        private val lock = Any()
    }
}
