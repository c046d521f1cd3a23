/*
 * Draws a license-management group on a LicenseActivity: an optional unlock countdown followed by
 * up to three buttons, for revoke all, reset license and bind account. Each button has its own
 * show flag. Rendering goes through the activity's renderSpacer and renderActionButton, with the
 * callbacks given at construction. Every button is enabled only while activated is false.
 */
package app.ui5

import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import app.util2.LicenseComponents

class LicenseSettingsGroup2(
    val accountId: Long?,
    val onShowDetails: () -> Unit,
    val onDismiss: () -> Unit,
    val activity: LicenseActivity,
    val showRevoke: Boolean,
    val activated: Boolean,
    val showReset: Boolean,
    val showBind: Boolean,
    val onRevoke: () -> Unit,
    val onReset: () -> Unit,
    val onBind: () -> Unit,
) : Function3<z.s_2, u0.p_2, Int, Unit> {
    override fun invoke(group: z.s_2, composer: u0.p_2, changed: Int) {
        // Only when (changed and 17) equals 16 and composer.C() returns true does the else branch
        // call composer.T() and draw nothing. For example, changed = 16 with C() true draws
        // nothing, while changed = 17 always draws.
        if ((changed and 17) != 16 || !composer.C()) {
            // Each optional block sits between a Z call with its own constant and p(false), so the
            // calls stay paired whether or not the block runs.
            composer.Z(-198281458)
            // A null accountId draws neither the countdown nor its spacer.
            if (accountId != null) {
                LicenseComponents.UnlockCountdown(
                    accountId,
                    onShowDetails,
                    onDismiss,
                    composer,
                    0,
                )
                this.activity.renderSpacer(0, composer)
            }
            composer.p(false)
            composer.Z(-198270880)
            if (showRevoke) {
                val s = b9.r_2.b(R.string.lic_revoke_all, composer)
                val enabled = !activated
                // Fourth argument is true when a reset or bind button follows; showReset false
                // with showBind true gives true.
                val visible = showReset || showBind
                this.activity.renderActionButton(
                    s,
                    enabled,
                    true,
                    visible,
                    onRevoke,
                    composer,
                    384,
                    0,
                )
            }
            composer.p(false)
            composer.Z(-198258770)
            if (showReset) {
                val s = b9.r_2.b(R.string.lic_reset_license, composer)
                val enabled = !activated
                // Here the fourth argument is just showBind, and the bind button passes false for
                // both.
                this.activity.renderActionButton(
                    s,
                    enabled,
                    true,
                    showBind,
                    onReset,
                    composer,
                    384,
                    0,
                )
            }
            composer.p(false)
            if (showBind) {
                val s = b9.r_2.b(R.string.lic_bind_account, composer)
                val enabled = !activated
                this.activity.renderActionButton(
                    s,
                    enabled,
                    false,
                    false,
                    onBind,
                    composer,
                    3072,
                    4,
                )
            }
        } else {
            composer.T()
        }
    }
}
