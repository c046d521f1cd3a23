package com.calreza.chute.vpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.callbacks2.VpnController
import app.callbacks2.VpnReady
import app.callbacks2.VpnStatus
import com.calreza.chute.MainActivity
import config.QuickActionMode
import config.SettingsStore

/**
 * The launcher shortcut: carries out the quick action (toggle the tunnel) without showing a
 * screen. When the VPN still needs the user's consent, the app opens instead.
 */
class ChuteShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (SettingsStore(this).quickActionMode) {
            QuickActionMode.VPN_TOGGLE -> {
                val status = VpnController.stateStore.value.status
                if (status == VpnStatus.RUNNING || status == VpnStatus.STARTING) {
                    VpnController.stopVpn(this)
                } else if (VpnController.prepareConnection(this) == VpnReady) {
                    VpnController.startVpn(this, false)
                } else {
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
        finish()
    }
}
