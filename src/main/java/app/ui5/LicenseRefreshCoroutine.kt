/*
 * Runs one background action for the main screen, chosen by mode. Mode 0 renews the license on
 * Dispatchers.IO, reloads the stored license into state and posts a success or failure notice. Any
 * other mode runs an update check and publishes its result.
 */
package app.ui5

import app.update.ChutePreferences
import app.chute.tasks.UpdateReader
import app.update.UpdateTask
import app.license.FailureStatusStore
import app.license.LicenseErrorMessages
import app.license.RenewalResult
import app.ui2.Notice
import app.ui2.NoticeType
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mode 0 renews the license and reports the outcome; any other mode checks for an app update. */
class LicenseRefreshCoroutine(
    private val activity: MainActivity,
    private val mode: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                // Any exception from renewLicense becomes null, which falls into the else branch
                // below and is reported as a failure.
                val result = runCatching {
                    withContext(Dispatchers.IO) { activity.renewLicense() }
                }.getOrNull()
                // The refreshing flag is cleared and the license state is reread whatever the
                // outcome, so the screen always reflects the stored license.
                activity.licenseRefreshing.value = false
                activity.licenseState.value = activity.licenseRepository.currentLicense()
                when (result) {
                    RenewalResult.RENEWED -> {
                        activity.notice.value =
                            Notice(NoticeType.SUCCESS, activity.getString(R.string.lic_refreshed), 1.8f)
                    }
                    RenewalResult.UNCHANGED -> Unit
                    else -> {
                        // Example: code -3 looks up messages[3], code 2 picks the rejection text,
                        // and null or any other code, or a lookup that gives null, falls back to
                        // the generic refresh-failed text.
                        val code = FailureStatusStore.tracker.code.value
                        // Negative codes map to specific messages, 2 means the renewal was rejected
                        val messageId = when {
                            code == 2 -> R.string.lic_renew_rejected
                            code != null && code < 0 -> LicenseErrorMessages.messages[-code]
                            else -> null
                        }
                        activity.notice.value = Notice(
                            NoticeType.FAIL,
                            activity.getString(messageId ?: R.string.lic_refresh_failed),
                            2.5f
                        )
                    }
                }
            }
            else -> {
                // Failures in the update check are swallowed, and updateInfo is only replaced when
                // the check returns a non-null result.
                runCatching {
                    UpdateTask(ChutePreferences(activity.applicationContext!!, 0), UpdateReader(activity, 0))
                        .check(false)
                }.getOrNull()?.let { activity.updateInfo.value = it }
            }
        }
    }
}
