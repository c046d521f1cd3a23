package app.notify

import app.dashboard.ActionRunner
import app.proxy.editor.ProxyEditorSink
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import li.NumberParser
import li.StringUtils
import app.collections.Flag
import u0.ComposeActionFactory
import java.net.URI

class ScriptNotificationDelegate(
    @JvmField val dispatcher: ComposeActionFactory,
    @JvmField val sink: ProxyEditorSink
) : KLNotificationDelegate {
    override fun receiveNotification(
        key: String,
        info: MutableMap<Any?, Any?>
    ) {
        // Only this key is handled; every other notification is ignored.
        if (key != "KLSJSNotificationPostedNotification") return

        val title = (info["title"] as? String)?.takeIf { !StringUtils.isBlank(it) }
        val subtitle = (info["subtitle"] as? String)?.takeIf { !StringUtils.isBlank(it) }
        val body = (info["body"] as? String)?.takeIf { !StringUtils.isBlank(it) }
        // Blank strings count as absent. When title, subtitle and body are all absent, nothing is
        // dispatched.
        if (title == null && subtitle == null && body == null) return

        val userInfo = (info["userInfo"] as? Map<*, *>) ?: Flag.empty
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
        dispatcher(ActionRunner(this, 8, content))
    }

    private fun validOpenUrl(value: String?, action: String?): String? {
        val url = value?.takeIf { it.isNotEmpty() } ?: return null
        // A missing action still counts as open-url. Any other action drops the URL.
        val isOpenUrlAction = action == null || action == "open-url"
        if (!isOpenUrlAction) return null
        // Unparseable URIs, relative ones without a scheme, and file URIs are rejected. The
        // original string is returned, not the parsed URI.
        return runCatching { URI(url) }.getOrNull()?.takeIf { uri ->
            val scheme = uri.scheme
            scheme != null && !scheme.equals("file", ignoreCase = true)
        }?.let { url }
    }

    /**
     * The value is in seconds. "1.5" gives 1500, 0.0004 gives 1 rather than 0, and infinity clamps
     * to Long.MAX_VALUE. NaN, zero and negative values give null.
     */
    private fun autoDismissMillis(value: Any?): Long? {
        val seconds = when (value) {
            is Number -> value.toDouble()
            is String -> NumberParser.parseDouble(value.trim())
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
