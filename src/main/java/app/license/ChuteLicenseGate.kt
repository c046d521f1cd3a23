package app.license

import android.content.Context
import android.util.Log
import com.calreza.chute.R

/**
 * Decides whether licence-gated features may be used, checking the HMAC of the stored licence record.
 */
class ChuteLicenseGate(licenseManager: LicenseManager,licenseRecordCodec: LicenseRecordCodec) {
    private val stateProvider: () -> LicenseState2 = licenseManager::current
    private val hmacProvider: () -> String = licenseRecordCodec::currentHmacBase64
    private val serializer: (LicenseState2) -> String = LicenseRecordCodec::serialize
    private val hmacValidator: (String, String) -> Boolean = licenseRecordCodec::isHmacValid
    private val freshnessCheck: (LicenseState2) -> Boolean = licenseRecordCodec::isNativeVerificationFresh
    private val revoker: (LicenseState2, String) -> Unit = { _, _ -> licenseManager.revoke() }

    /** Levels below 1 are always allowed; any other level needs a valid licence. */
    fun isAllowed(availabilityLevel: Int): Boolean {
        if (availabilityLevel < 1)
            return true
        return this.isLicensed()
    }

    /**
     * Tells whether a current licence record is held whose HMAC checks out.
     */
    fun isLicensed(): Boolean {
        // A state that is not licensed at the current time fails at once.
        val state = this.stateProvider().takeIf { it.isLicensed(System.currentTimeMillis()) }
            ?: return false
        val serialized = serializer(state)
        val hmac = this.hmacProvider()
        // A blank HMAC is rejected without calling the validator.
        if (hmac.isBlank())
            return false
        // A validator exception counts as invalid. The log call is guarded too, so a logging
        // failure cannot escape.
        val ok = runCatching { hmacValidator(serialized, hmac) }
        ok.exceptionOrNull()?.let {
            runCatching { Log.w("ChuteLicense", "The licence record could not be authenticated now", it) }
        }
        if (!ok.getOrDefault(false))
            return false
        // A valid record whose native verification is no longer fresh is handed on with its serialized form.
        if (!freshnessCheck(state))
            // The result stays true here; revoker runs only after the HMAC has checked out.
            revoker(state, serialized)
        return true
    }

    companion object {
        /** Formats the requires-Pro message for the feature title [s]. */
        fun requiresProMessage(context: Context, s: String): String = context.getString(R.string.lic_requires_pro, s)
    }
}
