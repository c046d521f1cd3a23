package app.ui

import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import app.ui3.xb_2

/**
 * Kind 0 takes a group name String and any other kind takes an Int count. groupState holds
 * whichever value arrives.
 */
class AboutCallbacks(
    val kind: Int,
    val settings: config.AppSettings,
    val activity: AboutActivity,
    val groupState: u0.v0_2,
    val savingState: u0.v0_2,
) : di.c_2 {
    override fun invoke(p: Any?): Any? {
        when (kind) {
            0 -> {
                val groupName = p as String
                groupState.value = groupName
                settings.preferences.edit().putString("widget_policy_group_name", groupName).apply()
                savingState.value = false
                // SharedPreferences.apply() updates memory at once, so the widgets refreshed here
                // see the new name.
                app.widget.WidgetUpdater.updateAll(activity)
            }
            else -> {
                val count = p as Int
                groupState.value = count
                // Only the stored value goes through xb_2.f with 1 and 200. groupState keeps count
                // unchanged.
                settings.preferences.edit().putInt("session_retention_count", xb_2.f(count, 1, 200)).apply()
                savingState.value = false
                val rtcMsg = activity.getString(R.string.set_session_retention_updated)
                activity.showMessage(rtcMsg, spinner.MessageType.SUCCESS)
            }
        }
        return oh.x_2.a
    }
}
