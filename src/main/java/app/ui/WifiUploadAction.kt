/*
 * Updates a Wi-Fi upload screen's state when invoked, by kind: 0 and 1 clear the message, 2 posts
 * a success message, and every other kind clears the dialog.
 */
package app.ui

import spinner.ErrorInfo
import spinner.MessageType
import com.calreza.chute.R
import com.calreza.chute.WifiUploadActivity

class WifiUploadAction(
    private val activity: WifiUploadActivity,
    private val kind: Int,
) : () -> Unit {

    override operator fun invoke() {
        when (kind) {
            0 -> activity.message.value = null
            1 -> activity.message.value = null
            2 -> activity.message.value = ErrorInfo(MessageType.SUCCESS, activity.getString(R.string.wifi_copied_to_clipboard), 1.0F)
            else -> activity.dialog.value = null
        }
    }
}
