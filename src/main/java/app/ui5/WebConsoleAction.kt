/*
 * Sets the activity's pendingFlag to false on both paths before acting on consoleInfo.url.
 */
package app.ui5

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import app.ui2.NoticeType
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R

// Web console dialog actions: variant 0 copies the address, any other variant opens it in a browser.
internal class WebConsoleAction(
    private val activity: ControlPanelActivity,
    private val consoleInfo: WebConsoleInfo,
    private val variant: Int,
) : () -> Unit {
    override fun invoke() {
        when (variant) {
            0 -> {
                activity.pendingFlag.value = false
                // If the clipboard service is unavailable, the copy is skipped, but the success
                // toast is still shown.
                activity.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Chute Web Console", consoleInfo.url))
                activity.showToast(activity.getString(R.string.cp_web_console_copied), NoticeType.SUCCESS)
            }
            else -> {
                activity.pendingFlag.value = false
                // startActivity throws ActivityNotFoundException when no installed app can view
                // the URL. runCatching turns that into a failure toast instead of a crash.
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consoleInfo.url)))
                }.onFailure {
                    activity.showToast(activity.getString(R.string.cp_web_console_open_failed), NoticeType.FAIL)
                }
            }
        }
    }
}
