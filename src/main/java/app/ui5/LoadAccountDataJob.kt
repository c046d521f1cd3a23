/*
 * Fetches the account's devices and actions for the current manage session on the service's
 * dispatcher, merges them into the list state and records the client's name. It then checks the
 * license. If the feature is still present, the session's expiry is refreshed; otherwise the
 * session is cleared and logged out, and the screen returns to Main.
 */
package app.ui5

import androidx.compose.runtime.MutableState
import app.license.ChutePassListResult
import app.license.LicenceService
import app.license.LicenseManager
import app.license.ManageSession
import com.calreza.chute.LicenseActivity
import kotlinx.coroutines.withContext

internal class LoadAccountDataJob(
    private val licenceService: LicenceService,
    private val session: ManageSession,
    private val clientInfo: Any,
    private val manager: LicenseManager,
    private val activity: LicenseActivity,
    private val state: MutableState<ChutePassListResult?>,
    private val deviceName: MutableState<String?>,
    private val screenState: MutableState<ActivationState>,
) {
    suspend fun run() {
        val clientId = (clientInfo as ClientDevice).id
        val account = withContext(licenceService.dispatcher) {
            licenceService.fetchAccount(session.token, clientId)
        }
        val list = account.devices
        val devices = account.actions
        val sessionExpiresAt = account.sessionExpiresAtMillis
        val previous = state.value
        // An existing result keeps its other fields and only swaps in the new lists. With no
        // previous result, a new one is built.
        state.value = previous?.copy(list, demoDevices = devices) ?: ChutePassListResult(list, loadFailed = true, fetchMessage = null, demoDevices = devices)
        deviceName.value = (clientInfo as ClientDevice).name
        if (manager.current().hasFeature) {
            // A zero or negative expiry leaves the stored session unchanged.
            if (sessionExpiresAt > 0) {
                LicenseActivity.getSessionState(activity).value = ManageSession(session.token, sessionExpiresAt)
            }
        } else {
            LicenseActivity.getSessionState(activity).value = null
            licenceService.logout(session.token)
            screenState.value = ActivationState.Main
        }
    }
}
