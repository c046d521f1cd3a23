package app.util2

import android.content.Context
import app.license.FailureStatusStore
import app.license.LicenseManager
import app.license.RenewalResult
import app.license.RenewalTrigger

/**
 * One licence renewal. Only a stored certificate can be renewed, so with none there is nothing to
 * do. This build has no client for the licence server's renewal endpoint (its address lives in the
 * native library), so a renewal that would reach the server counts as a failed attempt (status 1)
 * and is retried later, as a refusal by the server would be; no certificate is ever issued.
 */
suspend fun Context.runRenewalInternal(trigger: RenewalTrigger): RenewalResult {
    val record = LicenseManager(this).current()
    if (!record.hasUsableStatus()) return RenewalResult.SKIPPED
    FailureStatusStore.saveFailureStatus(LicenseCheckPrefs.getLicensePrefs(this), 1)
    return RenewalResult.RETRY
}
