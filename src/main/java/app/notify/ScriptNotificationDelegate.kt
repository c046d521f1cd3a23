/*
 * Turns engine notification events into ScriptNotificationContent. receiveNotification ignores
 * other keys and keeps only non-blank text fields. It reads action, url and auto-dismiss from the
 * nested userInfo map, then hands the content to sink through dispatcher. validOpenUrl and
 * autoDismissMillis return null for unusable values, so bad input drops only that field, not the
 * notification.
 */
package app.notify

import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.URI

/**
 * Receives the engine's script notifications; [dispatcher] runs the posting on the main thread and
 * [sink] posts the notification.
 */
class ScriptNotificationDelegate(
    @JvmField val dispatcher: (Runnable) -> Unit,
    @JvmField val sink: (ScriptNotificationContent) -> Unit
) : KLNotificationDelegate {
    override fun receiveNotification(
        key: String,
        info: Map<String, Any?>
    ) {
        if (key != "KLSJSNotificationPostedNotification") return

        val title = (info["title"] as? String)?.takeIf { it.isNotBlank() }
        val subtitle = (info["subtitle"] as? String)?.takeIf { it.isNotBlank() }
        val body = (info["body"] as? String)?.takeIf { it.isNotBlank() }
        // A notification with no visible text is dropped, and a blank string counts as missing.
        if (title == null && subtitle == null && body == null) return

        val userInfo = (info["userInfo"] as? Map<*, *>) ?: emptyMap<Any?, Any?>()
        val action = (userInfo["action"] as? String)?.lowercase()
        val openUrl = validOpenUrl(userInfo["url"] as? String, action)
        val timeoutAfterMillis = autoDismissMillis(userInfo["auto-dismiss"])
        val content = ScriptNotificationContent(
            title = title,
            subtitle = subtitle,
            body = body,
            openUrl = openUrl,
            timeoutAfterMillis = timeoutAfterMillis
        )
        dispatcher(Runnable { sink(content) })
    }

    private fun validOpenUrl(value: String?, action: String?): String? {
        val url = value?.takeIf { it.isNotEmpty() } ?: return null
        // A missing action still keeps the URL, while any action other than open-url, compared in
        // lowercase, discards it.
        val isOpenUrlAction = action == null || action == "open-url"
        if (!isOpenUrlAction) return null
        // The URL must parse as a URI and carry a scheme other than file; a relative path like
        // "a/b" has no scheme and is dropped.
        return runCatching { URI(url) }.getOrNull()?.takeIf { uri ->
            val scheme = uri.scheme
            scheme != null && !scheme.equals("file", ignoreCase = true)
        }?.let { url }
    }

    /**
     * Takes seconds as a number or numeric string: "1.5" gives 1500, 0.0001 gives 0.1 ms and is
     * raised to 1. NaN, zero or negative gives null, and huge or infinite values clamp to
     * Long.MAX_VALUE.
     */
    private fun autoDismissMillis(value: Any?): Long? {
        val seconds = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        } ?: return null
        if (seconds.isNaN() || seconds <= 0) return null
        val millis = seconds * 1000.0
        return if (millis >= Long.MAX_VALUE.toDouble()) {
            Long.MAX_VALUE
        } else {
            millis.toLong().coerceAtLeast(1L)
        }
    }
}
