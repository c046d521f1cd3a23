/*
 * Builds the click handler for a license screen action: mode 0 restores a license and any other
 * mode performs a binding. Both pass the shared state holders, coroutine scope, BillingClient and
 * localized messages to PermissionUtil.runLicenseAction. Each branch also builds a ResetFormAction
 * with its own mode and a follow-up coroutine object tied to the LicenseService repository.
 */
package app.ui

import app.license.LicenseService
import app.license.ConfigSource
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope
import app.support.BillingClient

/**
 * In both branches, ResetFormAction receives licenseState, messageState, errorState and launcher
 * under the parameter names message, error, onMessage and onError, in that order.
 */
class LicenseRestoreAction(
    private val activity: LicenseActivity,
    private val licenseState: u0.v0_2,
    private val messageState: u0.v0_2,
    private val errorState: u0.v0_2,
    private val launcher: u0.a1_2,
    private val repository: LicenseService,
    private val scope: CoroutineScope,
    private val busyState: u0.v0_2,
    private val licenseService: ConfigSource,
    private val resultState: u0.v0_2,
    private val dispatcher: BillingClient,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val activity = activity
                // Mode 0 supplies both a success string and a failure string. It uses
                // ConfigOperationCoroutine, which, unlike the binding branch's follow-up, also
                // receives messageState as its error holder.
                PermissionUtil.runLicenseAction(
                    scope,
                    busyState,
                    licenseService,
                    activity,
                    resultState,
                    dispatcher,
                    activity.getString(
                        R.string.lic_restored
                    ),
                    activity.getString(
                        R.string.lic_restore_failed
                    ),
                    ResetFormAction(
                        message = licenseState,
                        error = messageState,
                        onMessage = errorState,
                        onError = launcher,
                        mode = 0
                    ),
                    ConfigOperationCoroutine(
                        service = repository,
                        status = licenseState,
                        error = messageState,
                        context = null,
                        mode = 0
                    ),
                )
            }

            else -> {
                val activity = activity
                // The binding branch passes an empty success text, so only its failure message is
                // localized. Its follow-up is SuspendActionContinuation, which is given only the
                // repository and licenseState.
                PermissionUtil.runLicenseAction(
                    scope,
                    busyState,
                    licenseService,
                    activity,
                    resultState,
                    dispatcher,
                    "",
                    activity.getString(
                        R.string.lic_binding_failed
                    ),
                    ResetFormAction(
                        message = licenseState,
                        error = messageState,
                        onMessage = errorState,
                        onError = launcher,
                        mode = 1
                    ),
                    SuspendActionContinuation(
                        service = repository,
                        status = licenseState,
                        context = null,
                        mode = 0
                    ),
                )
            }
        }
    }
}
