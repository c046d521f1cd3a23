/*
 * Performs one of two actions on console.signInUrl, chosen by type: 0 copies it to the clipboard
 * and reports success, and any other value opens it with a VIEW intent. Both paths set
 * webConsoleDialogVisible to false first, so the dialog closes even when the copy or launch fails.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R
import di.a_2
import spinner.MessageType

class WebConsoleAction(val activity: ControlPanelActivity,
                       val console: WebConsoleInfo,
                       val type: Int
) : a_2<Unit> {
    override fun invoke() {
        when (type) {
            0 -> {
                activity.webConsoleDialogVisible.value = false
                // If no ClipboardManager is returned, the safe call skips the copy, yet the
                // success message below still shows.
                activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                    ClipData.newPlainText(
                        "Chute Web Console",
                        console.signInUrl
                    )
                )
                activity.showMessage(
                    activity.getString((R.string.cp_web_console_copied)),
                    MessageType.SUCCESS
                )
            }

            else -> {
                activity.webConsoleDialogVisible.value = false
                // Any exception from building or starting the intent, such as no app being able to
                // handle the URL, becomes a FAIL message instead of a crash.
                runCatching {
                    activity.startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse(console.signInUrl)
                        )
                    )
                }.onFailure {
                    activity.showMessage(
                        activity.getString((R.string.cp_web_console_open_failed)),
                        MessageType.FAIL
                    )
                }
            }

        }

    }
}
