/*
 * Maps an action id onto the Wi-Fi upload screen's state. Ids 0 and 1 clear the notice, 2 shows a
 * one-second copied-to-clipboard success notice, and any other id clears the message dialog.
 */
package app.ui5

import app.ui2.NoticeMessage
import app.ui2.NoticeType
import com.calreza.chute.R
import com.calreza.chute.WifiUploadActivity

/** Clears or sets the notice and dialog state of the Wi-Fi upload screen. */
class WifiUploadStateReset(private val activity: WifiUploadActivity, private val actionId: Int) : () -> Any {
    override fun invoke(): Any {
        when (actionId) {
            0 -> activity.notice.value = null
            1 -> activity.notice.value = null
            2 -> activity.notice.value = NoticeMessage(NoticeType.SUCCESS, activity.getString(R.string.wifi_copied_to_clipboard), autoDismissAfterSeconds = 1f)
            else -> activity.messageDialog.value = null
        }
        return Unit
    }
}
