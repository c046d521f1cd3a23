/*
 * Runs one activity operation chosen by the action code and returns nh.x_2.a in every case.
 * Several codes share a behaviour: for example, 6 and 10 both open SessionListActivity, and 5 and
 * 12 both call openConfigurationSelection. Any code above 22 or below 0 falls to the else branch.
 * Codes 21 and 22 and the else branch work on shared process state: LicenseState3.started,
 * LicenseState3.counter and the Chute_Stable_Sessions and Chute_Pro_Upsell preferences.
 */
package app.ui5

import android.content.Intent
import android.widget.Toast
import app.biometric.BiometricGate
import app.callbacks2.AnalyticsEvents
import app.license.LicenseState3
import app.license.launchLicenseActivity
import app.system.SystemSettings
import app.util2.ActivityLauncher
import com.calreza.chute.AboutActivity
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import com.calreza.chute.session.SessionListActivity

class MainActivityAction(val activity: MainActivity, val action: Int) : ci.a_2 {
    override fun invoke(): Any {
        when (action) {
            0 -> {
                val title = activity.getString(R.string.bio_verify_to_use_title)
                BiometricGate.verify(activity, title, activity.getString(R.string.bio_verify_notice), MainActivityCallback(activity, 0))
            }
            1 -> { activity.clearPendingNotice() }
            2 -> { activity.showUpgradePrompt.value = false }
            3 -> { activity.pendingNotice.value = null }
            4 -> { activity.resetState() }
            5 -> { MainActivity.openConfigurationSelection(activity, null, 3) }
            6 -> { val context = activity; ActivityLauncher.launch(context, Intent(activity, SessionListActivity::class.java)) }
            7 -> { val context = activity; ActivityLauncher.launch(context, Intent(activity, AboutActivity::class.java)) }
            8 -> { val context = activity; ActivityLauncher.launch(context, Intent(activity, ControlPanelActivity::class.java)) }
            9 -> { val context = activity; ActivityLauncher.launch(context, Intent(activity, RuntimeDashboardActivity::class.java)) }
            10 -> { val context = activity; ActivityLauncher.launch(context, Intent(activity, SessionListActivity::class.java)) }
            11 -> { val context = activity; ActivityLauncher.launch(context, Intent(activity, AboutActivity::class.java)) }
            12 -> { MainActivity.openConfigurationSelection(activity, null, 3) }
            13 -> { MainActivity.requestFeatureOnce(activity) }
            14 -> { val context = activity; ActivityLauncher.launch(context, Intent(activity, ControlPanelActivity::class.java)) }
            15 -> { val context = activity; ActivityLauncher.launch(context, Intent(activity, RuntimeDashboardActivity::class.java)) }
            16 -> { MainActivity.requestFeatureOnce(activity) }
            17 -> { 
                // The prompt is hidden before the VPN settings are opened, so it stays hidden even
                // when open returns false and the long toast is shown instead.
                activity.showUpgradePrompt.value = false
                if (!SystemSettings.open(activity, "android.settings.VPN_SETTINGS")) {
                    Toast.makeText(activity, activity.getString(R.string.set_always_on_vpn_unavailable), 1).show()
                }
            }
            18 -> { activity.showUpgradePrompt.value = false }
            19 -> { activity.pendingNotice.value = null }
            20 -> { activity.clearPendingNotice() }
            21 -> { 
                val currentTimeMillis = System.currentTimeMillis()
                // reported at most once per process
                if (LicenseState3.started.compareAndSet(false, true)) {
                    val int = activity.applicationContext.getSharedPreferences("Chute_Stable_Sessions", 0).getLong("first_stable_session_at", 0L)
                    // Age is in whole hours since the stored first-session time; for example, a
                    // difference of 7,200,000 ms gives 2. A missing value (0) gives 0.
                    val age = if (int > 0) (currentTimeMillis - int) / 3600000 else 0L
                    // A negative age, as when the stored time is later than now, is clamped to 0
                    // before logging.
                    AnalyticsEvents.log("pro_upsell_shown", oh.a0_2.g(nh.i("stable_sessions", activity.applicationContext.getSharedPreferences("Chute_Stable_Sessions", 0).getInt("stable_session_count", 0)), nh.i("age_hours", age.let { if (it < 0) 0L else it }), nh.i("version", "0.6.0")))
                }
            }
            22 -> { 
                val currentTimeMillis = System.currentTimeMillis()
                val prefs = activity.applicationContext.getSharedPreferences("Chute_Pro_Upsell", 0)
                prefs.edit().putLong("shown_at", currentTimeMillis).apply()
                // The loop rereads counter.value and retries while counter.i returns false, so no
                // increment is lost if the value changed between the read and the write.
                val counter = LicenseState3.counter
                var value: Any?
                // atomic increment of the shown counter
                do {
                    value = counter.value
                } while (!counter.i(value, (value as Number).toInt() + 1))
                // Unlike the else branch, this path sets no dismissed_until and goes on to launch
                // the license screen.
                launchLicenseActivity(activity, "post_connect", "pro_upsell")
            }
            else -> { 
                val currentTimeMillis = System.currentTimeMillis()
                val prefs = activity.applicationContext.getSharedPreferences("Chute_Pro_Upsell", 0)
                // dismissed_until is 30 days ahead: 30 × 86,400,000 = 2,592,000,000 ms. That
                // exceeds the Int range, so the Long literals are needed.
                prefs.edit().putLong("shown_at", currentTimeMillis).putLong("dismissed_until", currentTimeMillis + 30L * 86400000L).apply()
                val counter = LicenseState3.counter
                var value: Any?
                // atomic increment of the shown counter
                do {
                    value = counter.value
                } while (!counter.i(value, (value as Number).toInt() + 1))
            }
        }
        return nh.x_2.a
    }
}
