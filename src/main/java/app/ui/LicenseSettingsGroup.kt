package app.ui

import app.license.ChutePassListResult
import app.license.LicenseState
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import runtime.ComposeContext
import update.UpdateUtils

/**
 * Body of the license settings group: a loading note, an error with a retry button, or the list
 * of activated licenses with the current one marked.
 */
class LicenseSettingsGroup(
    @JvmField val isActivated: Boolean,
    @JvmField val activity: LicenseActivity,
    @JvmField val retryMessage: String?,
    @JvmField val retryEnabled: Boolean,
    @JvmField val onRetry: Function0<*>,
    @JvmField val activations: ChutePassListResult?,
    @JvmField val viewModel: LicenseState,
) : (Any?, Any?, Any?) -> Any? {

    override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as ComposeContext
        val changed = (changedArg as Number).toInt()
        // When the masked change bits equal 16 and the composer can skip, the previous output is
        // kept and none of the branches below run.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else if (isActivated) {
            // Each branch opens its own replace group key, so switching branches replaces the
            // content rather than reusing it.
            composer.startReplaceGroup(132842094)
            val text = UpdateUtils.stringResource(R.string.lic_loading_activated, composer)
            activity.statusText(text, false, composer, 48, 0)
            composer.end(false)
        } else if (retryMessage != null) {
            composer.startReplaceGroup(-176735683)
            activity.statusText(retryMessage, false, composer, 0, 2)
            val text = UpdateUtils.stringResource(R.string.lic_retry, composer)
            activity.actionButton(text, !retryEnabled, false, false, onRetry, composer, 3072, 4)
            composer.end(false)
        } else {
            val activations = this.activations
            // A null result and an empty key list both show the "no activated" note.
            if (activations != null && !activations.keys.isEmpty()) {
                composer.startReplaceGroup(-176199600)
                val passes = activations.keys
                passes.forEachIndexed { index, activated ->
                    val isCurrent = activated.pass == viewModel.currentPass
                    // Every row gets a divider except the last.
                    val showDivider = index != passes.lastIndex
                    activity.licenseRow(activated, isCurrent, showDivider, composer, 0)
                }
                composer.end(false)
            } else {
                composer.startReplaceGroup(-176356367)
                val text = UpdateUtils.stringResource(R.string.lic_no_activated, composer)
                activity.statusText(text, false, composer, 48, 0)
                composer.end(false)
            }
        }
        return Unit
    }
}
