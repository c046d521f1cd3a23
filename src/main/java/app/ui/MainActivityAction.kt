/*
 * Turns each tag into one no-argument action on a MainActivity: starting or stopping the VPN,
 * clearing the pending profile-import jump target, opening profile import, or starting another
 * screen. Several tags share an action, such as 4 and 13 for the runtime dashboard, 7 and 8 for
 * profile import, and 1 and 15 for stopping the VPN. Any tag not listed clears the jump target,
 * like tag 2.
 */
package app.ui

import android.content.Intent
import biometric.runWithBioVerify
import com.calreza.chute.AboutActivity
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import com.calreza.chute.session.SessionListActivity

/**
 * Each instance is bound to one activity and tag when built, and the tag is dispatched again on
 * every invoke.
 */
class MainActivityAction(val activity: MainActivity, val tag: Int) : () -> Unit {
    override fun invoke() {
        when (tag) {
            // Tag 0 acts only after biometric verification. The outcome goes to
            // MainActivity.onBioVerified.
            0 -> activity.runWithBioVerify(
                activity.getString(R.string.bio_verify_to_use_title),
                activity.getString(R.string.bio_verify_notice),
                activity::onBioVerified
            )
            1 -> activity.stopVpn()
            2 -> activity.pendingProfileImportJumpTarget.value = null
            3 -> activity.startVpn()
            4 -> activity.startActivity(Intent(activity, RuntimeDashboardActivity::class.java))
            5 -> activity.startActivity(Intent(activity, SessionListActivity::class.java))
            6 -> activity.startActivity(Intent(activity, AboutActivity::class.java))
            7 -> MainActivity.openProfileImport(activity)
            8 -> MainActivity.openProfileImport(activity)
            9 -> activity.startActivity(Intent(activity, SessionListActivity::class.java))
            10 -> activity.startActivity(Intent(activity, AboutActivity::class.java))
            11 -> activity.startActivity(Intent(activity, ControlPanelActivity::class.java))
            12 -> activity.startActivity(Intent(activity, ControlPanelActivity::class.java))
            13 -> activity.startActivity(Intent(activity, RuntimeDashboardActivity::class.java))
            14 -> {
                // The VPN is stopped before the license screen is started.
                activity.stopVpn()
                activity.startActivity(Intent(activity, LicenseActivity::class.java))
            }
            15 -> activity.stopVpn()
            else -> activity.pendingProfileImportJumpTarget.value = null
        }
    }
}
