/*
 * Handles one value from a callback whose meaning is set by kind: kind 0 takes a widget policy
 * group name, saves it to state and preferences, then redraws every widget; any other kind takes a
 * retention count, saves it and shows a success message. Both paths set savingState to false.
 */
package app.ui

import androidx.compose.runtime.MutableState
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import app.widget.WidgetRenderer
import config.SettingsStore
import app.ui2.NoticeType

class AboutCallbacks(
    val kind: Int,
    val settings: SettingsStore,
    val activity: AboutActivity,
    val groupState: MutableState<Any?>,
    val savingState: MutableState<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
        when (kind) {
            0 -> {
                // p must match the kind, a String here and an Int otherwise, or the cast throws
                // ClassCastException.
                val groupName = p as String
                groupState.value = groupName
                settings.prefs.edit().putString("widget_policy_group_name", groupName).apply()
                savingState.value = false
                WidgetRenderer.updateAllWidgets(activity)
            }
            else -> {
                val count = p as Int
                groupState.value = count
                // Only the stored value is clamped to 1..200. groupState keeps count unchanged.
                settings.prefs.edit().putInt("session_retention_count", count.coerceIn(1, 200)).apply()
                savingState.value = false
                val rtcMsg = activity.getString(R.string.set_session_retention_updated)
                activity.showMessage(rtcMsg, NoticeType.SUCCESS)
            }
        }
        return Unit
    }
}
