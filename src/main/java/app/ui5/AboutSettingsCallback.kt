/*
 * Saves one About-screen setting. It writes the input into valueState, stores it in shared
 * preferences with apply, clears savingState, and then either refreshes all widgets or shows a
 * success notice. The input must match kind: a String for kind 0, an Int otherwise, or the cast
 * throws.
 */
package app.ui5

import androidx.compose.runtime.MutableState
import app.settings.AppSettings
import app.ui2.NoticeType
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import widget.WidgetRefresher

// kind 0 stores the widget policy group name, any other kind the session retention count.
class AboutSettingsCallback(
    val kind: Int,
    val activity: AboutActivity,
    val valueState: MutableState<Any?>,
    val savingState: MutableState<Boolean>,
    val preferences: AppSettings,
) : (Any?) -> Any? {

    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                val groupName = input as String
                valueState.value = groupName
                preferences.sharedPreferences.edit()
                    .putString("widget_policy_group_name", groupName)
                    .apply()
                savingState.value = false
                WidgetRefresher.refreshAll(activity)
            }
            else -> {
                val candidate = input as Int
                // valueState keeps the raw number, but the stored value is clamped. For example, 0
                // shows as 0 but is saved as 1, and 500 is saved as 200.
                valueState.value = candidate
                preferences.sharedPreferences.edit()
                    .putInt("session_retention_count", candidate.coerceIn(1, 200))
                    .apply()
                savingState.value = false
                activity.showMessage(
                    activity.getString(R.string.set_session_retention_updated),
                    NoticeType.SUCCESS,
                )
            }
        }
        return Unit
    }
}
