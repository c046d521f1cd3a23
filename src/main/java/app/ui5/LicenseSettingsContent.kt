/*
 * Lays out the licence screen as key/value rows for device, certificate status and expiry, plus a
 * last-updated row when a timestamp is known. These rows are followed by either a refresh or an
 * activate-again button and, when a certificate exists, a revoke button. Every row and button is
 * drawn through renderKeyValueRow and renderActionButton on the activity, and each button receives
 * !isBusy and one of the three callbacks passed in. Conditional parts sit between a Z call with a
 * fixed key and a matching p(false).
 */
package app.ui5

import android.text.format.DateFormat
import app.util2.LicenseComponents
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import app.license.LicenseStatus
import app.license.LicenseState2
import vj.StringGroups
import java.util.Date

/**
 * Delegate that renders license status rows inside [LicenseActivity].
 */
internal class LicenseSettingsContent(
    val activity: LicenseActivity,
    val deviceName: String,
    val license: LicenseState2,
    val licenseUpdatedAt: Long,
    val isBusy: Boolean,
    val onRefresh: () -> Unit,
    val onActivate: () -> Unit,
    val onRevoke: () -> Unit
) : (z.s_2, u0.p_2, Int) -> Unit {

    /** Renders status rows and action buttons for the license settings layout. */
    override fun invoke(scope: z.s_2, composer: u0.p_2, changed: Int) {
        // When bits 0 and 4 of changed read 16 (for example changed = 16, but not 17) and C() is
        // true, T is called and nothing is rendered.
        if ((changed and 0x11) == 16 && composer.C()) {
            composer.T()
            return
        }
        val deviceNameDescription = b9.r_2.b(R.string.lic_this_device, composer)
        activity.renderKeyValueRow(deviceNameDescription, deviceName, false, composer, 0, 4)
        val statusDescription = b9.r_2.b(R.string.lic_certificate_status, composer)
        composer.Z(1345236953)
        // Branches are tested in order, so a clock anomaly outranks everything, an ended trial
        // outranks needsUpgrade, and only then is status consulted. An expired PRO licence shows
        // the same needs-refresh text as EXPIRED, and any status not listed falls to
        // lic_value_none. Each branch passes its own group key.
        val value = when {
            license.isClockAnomaly(System.currentTimeMillis()) ->
                StringGroups.stringInGroup(composer, -573084952, R.string.lic_status_clock, composer, false)
            license.trial && LicenseState2.isExpired(license) ->
                StringGroups.stringInGroup(composer, -573077522, R.string.lic_status_trial_ended, composer, false)
            license.needsUpgrade ->
                StringGroups.stringInGroup(composer, -573074904, R.string.lic_upgrade_once, composer, false)
            else -> when {
                license.status == LicenseStatus.PRO && LicenseState2.isExpired(license) ->
                    StringGroups.stringInGroup(composer, -573070640, R.string.lic_status_needs_refresh, composer, false)
                license.status == LicenseStatus.PRO ->
                    StringGroups.stringInGroup(composer, -573067319, R.string.lic_status_active, composer, false)
                license.status == LicenseStatus.EXPIRED ->
                    StringGroups.stringInGroup(composer, -573064080, R.string.lic_status_needs_refresh, composer, false)
                license.status == LicenseStatus.REVOKED ->
                    StringGroups.stringInGroup(composer, -573060630, R.string.lic_status_revoked, composer, false)
                license.status == LicenseStatus.UNKNOWN ->
                    StringGroups.stringInGroup(composer, -573057366, R.string.lic_status_unknown, composer, false)
                license.status == LicenseStatus.DEVICE_MISMATCH ->
                    StringGroups.stringInGroup(composer, -573053841, R.string.lic_status_other_device, composer, false)
                else ->
                    StringGroups.stringInGroup(composer, -573051642, R.string.lic_value_none, composer, false)
            }
        }
        composer.p(false)
        activity.renderKeyValueRow(statusDescription, value, false, composer, 0, 4)
        val expiryDescription = b9.r_2.b(R.string.lic_device_expiry, composer)
        val expiresAt = license.expiresAtMillis
        composer.Z(332130857)
        // A zero or negative expiresAtMillis shows lic_value_none; any positive value is formatted
        // with the device's medium date format, which has no time part.
        val expiry = if (expiresAt <= 0L) {
            b9.r_2.b(R.string.lic_value_none, composer)
        } else {
            DateFormat.getMediumDateFormat(activity).format(Date(expiresAt))
        }
        composer.p(false)
        activity.renderKeyValueRow(expiryDescription, expiry, false, composer, 0, 4)
        composer.Z(134227574)
        // The last-updated row appears only for a positive timestamp; formatRelativeTime receives
        // the current time and the just-now string.
        if (licenseUpdatedAt > 0L) {
            val updatedDescription = b9.r_2.b(R.string.lic_license_updated, composer)
            val relativeTime = LicenseComponents.formatRelativeTime(
                licenseUpdatedAt,
                System.currentTimeMillis(),
                b9.r_2.b(R.string.lic_just_now, composer)
            )
            activity.renderKeyValueRow(updatedDescription, relativeTime, false, composer, 0, 4)
        }
        composer.p(false)
        // Exactly one of refresh and activate-again is drawn, chosen by hasUsableStatus. The
        // revoke button below depends only on hasCertificate, so it can appear next to either one.
        if (license.hasUsableStatus()) {
            composer.Z(-133505749)
            val refreshLabel = b9.r_2.b(R.string.lic_refresh_license, composer)
            activity.renderActionButton(refreshLabel, !isBusy, false, false, onRefresh, composer, 0, 12)
            composer.p(false)
        } else {
            composer.Z(-133286362)
            val activateAgainLabel = b9.r_2.b(R.string.lic_activate_again, composer)
            activity.renderActionButton(activateAgainLabel, !isBusy, false, false, onActivate, composer, 0, 12)
            composer.p(false)
        }
        if (license.hasCertificate()) {
            val revokeLabel = b9.r_2.b(R.string.lic_revoke_license, composer)
            activity.renderActionButton(revokeLabel, !isBusy, true, false, onRevoke, composer, 3456, 0)
        }
    }
}
