/*
 * Supplies three no-argument actions for a license screen, each calling LicenseActions.runAction
 * with the shared scope, repository, model, two boolean flags, messages, an optional state updater
 * and a task. Tag 0 reports failure with lic_restore_failed, tag 1 uses lic_refreshed and
 * lic_refresh_failed, and tag 2 uses lic_revoked and lic_revoke_failed. The licenseState and
 * revokeState slots hold different types per tag, either a state holder or a LicenseService, so
 * invoke casts them by tag. Tags 0 and 2 set saveState to false before running; tag 1 leaves it
 * and passes it where the others pass refreshState.
 */
package app.ui

import androidx.compose.runtime.MutableState
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import license.LicenseModel
import screens.LicenseRepository
import app.license.LicenseService

@Suppress("UNCHECKED_CAST")
class LicenseActionLambda private constructor(
    @JvmField val tag: Int,
    @JvmField val activity: LicenseActivity,
    @JvmField val licenseState: Any,
    @JvmField val scope: ni.u_2,
    @JvmField val saveState: MutableState<Boolean>,
    @JvmField val repository: LicenseRepository,
    @JvmField val refreshState: MutableState<Boolean>,
    @JvmField val callbacks: LicenseModel,
    @JvmField val revokeState: Any,
) : Function0<Unit> {

    constructor(
        callbacks: LicenseModel,
        activity: LicenseActivity,
        saveState: MutableState<Boolean>,
        licenseState: u0.a1_2,
        scope: ni.u_2,
        refreshState: MutableState<Boolean>,
        repository: LicenseRepository,
        revokeState: MutableState<Boolean>,
    ) : this(0, activity, licenseState, scope, saveState, repository, refreshState, callbacks, revokeState)

    /**
     * Tag 1 stores the LicenseService in the revokeState slot.
     */
    constructor(
        activity: LicenseActivity,
        licenseState: u0.a1_2,
        revokeState: LicenseService,
        scope: ni.u_2,
        saveState: MutableState<Boolean>,
        repository: LicenseRepository,
        refreshState: MutableState<Boolean>,
        callbacks: LicenseModel,
    ) : this(1, activity, licenseState, scope, saveState, repository, refreshState, callbacks, revokeState)

    /**
     * Tag 2 stores the LicenseService in the licenseState slot and the third MutableState in
     * revokeState.
     */
    constructor(
        activity: LicenseActivity,
        scope: ni.u_2,
        repository: LicenseRepository,
        licenseState: LicenseService,
        saveState: MutableState<Boolean>,
        refreshState: MutableState<Boolean>,
        revokeState: MutableState<Boolean>,
        callbacks: LicenseModel,
    ) : this(2, activity, licenseState, scope, saveState, repository, refreshState, callbacks, revokeState)

    override fun invoke() {
        when (tag) {
            0 -> {
                val state = licenseState as u0.a1_2
                val revoke = revokeState as MutableState<Boolean>
                saveState.value = false
                val model = callbacks
                val failed = activity.getString(R.string.lic_restore_failed)
                // Tag 0 passes an empty string where the other tags pass a success message; only
                // the failure text is looked up.
                LicenseActions.runAction(
                    scope, refreshState, repository, activity, revoke, model, "", failed,
                    StateUpdateLambda(0, state), ModelTask(model, null, 0),
                )
            }
            1 -> {
                val state = licenseState as u0.a1_2
                val service = revokeState as LicenseService
                val refreshed = activity.getString(R.string.lic_refreshed)
                val failed = activity.getString(R.string.lic_refresh_failed)
                // The flag positions shift here: saveState and refreshState occupy the slots that
                // tags 0 and 2 fill with refreshState and revokeState.
                LicenseActions.runAction(
                    scope, saveState, repository, activity, refreshState, callbacks, refreshed, failed,
                    StateUpdateLambda(3, state), ServiceTask(service, null, 1),
                )
            }
            else -> {
                val service = licenseState as LicenseService
                val revoke = revokeState as MutableState<Boolean>
                saveState.value = false
                val revoked = activity.getString(R.string.lic_revoked)
                val failed = activity.getString(R.string.lic_revoke_failed)
                // Tag 2 passes null in place of a StateUpdateLambda, so no state update callback
                // is supplied.
                LicenseActions.runAction(
                    scope, refreshState, repository, activity, revoke, callbacks, revoked, failed,
                    null, ServiceTask(service, null, 2),
                )
            }
        }
    }
}
