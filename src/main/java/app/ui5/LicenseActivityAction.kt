/*
 * Runs one LicenseActivity action chosen by kind: it builds a LicenseManager, clears the message
 * or session state, or shows the purchase-failed notice. Only kind 0 returns a value; the others
 * return Unit.
 */
package app.ui5

import app.license.LicenseManager
import app.ui2.NoticeType
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

// Callback shared by several LicenseActivity actions; kind selects the action.
class LicenseActivityAction(
    val activity: LicenseActivity,
    val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> {
            LicenseManager(activity.applicationContext)
        }
        1 -> {
            activity.messageState.value = null
            Unit
        }
        2 -> {
            LicenseActivity.getSessionState(activity).value = null
            Unit
        }
        else -> {
            val message = activity.getString(R.string.lic_purchase_failed)
            LicenseActivity.showMessage(activity, message, NoticeType.FAIL)
            Unit
        }
    }
}
