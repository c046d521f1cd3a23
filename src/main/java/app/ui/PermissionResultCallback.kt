package app.ui

import android.content.Intent

import com.calreza.chute.MainActivity
import com.calreza.chute.R

import app.vpn2.ChuteVpnController
import spinner.MessageType
import spinner.ErrorInfo

class PermissionResultCallback(
    @JvmField val activity: MainActivity,
    @JvmField val kind: Int
) : e.b_2<Any> {

    /**
     * Kinds 0 and 1 expect a Map of permission results; any other kind expects an e.a_2. A wrong
     * type fails the cast.
     */
    override fun b(o: Any?) {
        when (kind) {
            0 -> {
                val map = o as Map<*, *>
                // One false value is enough for the denied message. An empty map shows nothing.
                if (map.entries.any { entry -> entry.value == false }) {
                    val messageType = MessageType.INFO
                    val text = activity.getString(R.string.main_ssid_permission_denied)
                    activity.messageState.value = ErrorInfo(messageType, text, 4.0f)
                }
                // The VPN start goes ahead even after a denial; the message only informs.
                val controller = ChuteVpnController
                val intent: Intent? = ChuteVpnController.prepareVpnPermission(activity)
                // Only a null intent starts the VPN here. A non-null one is launched instead.
                if (intent != null) {
                    activity.vpnPrepareLauncher.a(intent, null)
                } else {
                    controller.startVpn(activity, true)
                }
            }
            1 -> {
                val map = o as Map<*, *>
                val messageState = activity.messageState
                if (map.entries.any { entry -> entry.value == false }) {
                    val messageType = MessageType.INFO
                    val text = activity.getString(R.string.main_ssid_permission_denied)
                    messageState.value = ErrorInfo(messageType, text, 4.0f)
                } else {
                    val messageType = MessageType.SUCCESS
                    val text = activity.getString(R.string.main_ssid_permission_granted)
                    // The success message carries 2.5f and the denial 4.0f.
                    messageState.value = ErrorInfo(messageType, text, 2.5f)
                }
            }
            else -> {
                val result = o as e.a_2
                // -1 is Activity.RESULT_OK: the user accepted the VPN consent dialog.
                if (result.a == -1) {
                    ChuteVpnController.startVpn(activity, true)
                } else {
                    // Both flags are cleared, so neither a starting nor an enabled state stays on
                    // after a refusal.
                    activity.vpnStartingState.value = false
                    activity.vpnEnabledState.value = false
                }
            }
        }
    }
}
