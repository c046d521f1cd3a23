/*
 * Holds one script notification's non-blank text fields, optional URL and auto-dismiss delay.
 */
package app.notify

data class ScriptNotificationContent(
    val title: String?,
    val subtitle: String?,
    val body: String?,
    val openUrl: String?,
    val timeoutAfterMillis: Long?
)
