/*
 * Handles activity results delivered to MainActivity, with the case chosen by kind. Kind 0 follows
 * a permission request: it reports any denial, then prepares the VPN and either launches the
 * consent intent from an AskRequest or starts the VPN directly. Kind 1 only reports whether every
 * permission was granted. Every other kind takes the consent result and either starts the VPN or
 * resets the starting and enabled states.
 */
package app.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import com.calreza.chute.MainActivity
import com.calreza.chute.R

import app.callbacks2.AskRequest
import app.callbacks2.VpnController
import app.ui2.NoticeType
import notice.NoticeMessage

class PermissionResultCallback(
    @JvmField val activity: MainActivity,
    @JvmField val kind: Int
) : ActivityResultCallback<Any?> {

    /**
     * Kinds 0 and 1 expect a Map of permission results; any other kind expects an ActivityResult. A wrong
     * type fails the cast.
     */
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                val map = result as Map<*, *>
                // A denial is an entry whose value equals false; null or non-Boolean values do not
                // count, and an empty map raises no notice. The notice does not stop the VPN step
                // below.
                if (map.entries.any { entry -> entry.value == false }) {
                    val messageType = NoticeType.INFO
                    val text = activity.getString(R.string.main_ssid_permission_denied)
                    activity.statusMessage.value = NoticeMessage(messageType, text, 4.0f)
                }
                val controller = VpnController
                val prepared = VpnController.prepareVpn(activity)
                // Only a ready VPN starts here. A consent request is launched instead.
                if (prepared is AskRequest) {
                    activity.vpnPrepareLauncher.launch(prepared.intent)
                } else {
                    controller.startVpn(activity, true)
                }
            }
            1 -> {
                val map = result as Map<*, *>
                val messageState = activity.statusMessage
                // An empty map counts as fully granted and shows the success notice, whose
                // duration argument is 2.5 against 4.0 for the denial notice.
                if (map.entries.any { entry -> entry.value == false }) {
                    val messageType = NoticeType.INFO
                    val text = activity.getString(R.string.main_ssid_permission_denied)
                    messageState.value = NoticeMessage(messageType, text, 4.0f)
                } else {
                    val messageType = NoticeType.SUCCESS
                    val text = activity.getString(R.string.main_ssid_permission_granted)
                    messageState.value = NoticeMessage(messageType, text, 2.5f)
                }
            }
            else -> {
                val activityResult = result as ActivityResult
                // RESULT_OK: the user accepted the VPN consent dialog.
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    VpnController.startVpn(activity, true)
                } else {
                    // Clearing both states leaves the VPN reported as neither starting nor enabled
                    // after a refused consent.
                    activity.vpnStartingState.value = false
                    activity.vpnEnabledState.value = false
                }
            }
        }
    }
}
