package app.ui5

import androidx.compose.runtime.MutableState
import app.license.ChuteManageActions
import app.license.ChutePassListResult
import app.ui2.NoticeType
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

/** Runs a license management action: shows the skip sheet, a contact-admin notice, or the dialog. */
class LicenseContactAdminAction(
    private val licenseJson: MutableState<ChutePassListResult?>,
    private val skipVisible: MutableState<Boolean>,
    private val activity: LicenseActivity,
    private val dialogShown: MutableState<Boolean>,
    private val actionId: Int,
) : () -> Any {
    override fun invoke(): Any {
        // actionId 0 reads revokeAll and any other id reads resetLicense. A missing result or
        // missing actions falls back to NONE.
        val actions =
            licenseJson.value?.actions?.let { if (actionId == 0) it.revokeAll else it.resetLicense }
                ?: ChuteManageActions.NONE
        // The action is chosen by its position in ChuteManageActions.
        when (actions.ordinal) {
            // Reordering the ChuteManageActions entries changes which branch runs. Any ordinal
            // above 3 throws.
            0, 1 -> {
                skipVisible.value = true
            }
            2 -> {
                activity.showMessage(activity.getString(R.string.lic_contact_admin), NoticeType.INFO)
            }
            3 -> {
                dialogShown.value = true
            }
            else -> throw NoWhenBranchMatchedException()
        }
        // Returns Unit because the class implements () -> Any.
        return Unit
    }
}
