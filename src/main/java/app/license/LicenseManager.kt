package app.license

import android.content.Context
import java.io.IOException

/**
 * Keeps the device-local license record.
 * All state changes are serialized on one shared lock.
 */
class LicenseManager(context: Context) {
    private val appContext = context.applicationContext
    private val store: LicenseRecordCodec
        get() = LicenseGate.primary.getStore(appContext)
    private val clock: CurrentTimeMillisFunction = CurrentTimeMillisFunction

    @Throws(IOException::class)
    fun activate(token: String, verdict: LicenseVerdict): LicenseState2 = synchronized(lock) {
        val next = applyResult(token, verdict)
        // Synchronous commit on the store's preferences; failure means storage could not be written.
        if (!store.commit()) {
            throw IOException("The license record could not be written to storage")
        }
        next
    }

    fun applyResult(token: String, verdict: LicenseVerdict): LicenseState2 {
        val verified = verdict.certificate
        // Only VALID with a certificate takes the full Pro path; VALID without one falls through
        // and is stored as PRO with just the token.
        if (verdict.state == LicenseState.VALID && verified != null) {
            return fromVerified(this, verified, verdict.highWaterMark)
        }
        val status = when (verdict.state) {
            LicenseState.VALID -> LicenseStatus.PRO
            // NEEDS_UPGRADE is stored as EXPIRED and is told apart only by needsUpgrade.
            LicenseState.NEEDS_UPGRADE, LicenseState.EXPIRED -> LicenseStatus.EXPIRED
            LicenseState.NO_VERIFIED_TIME -> LicenseStatus.CLOCK_ANOMALY
            LicenseState.ANOTHER_DEVICE -> LicenseStatus.DEVICE_MISMATCH
            LicenseState.INVALID -> LicenseStatus.UNKNOWN
        }
        val verifiedAt = clock()
        var next = LicenseState2(
            status = status,
            certificate = token.trim(),
            lastVerifiedAtMillis = verifiedAt,
            needsUpgrade = verdict.state == LicenseState.NEEDS_UPGRADE,
        )
        // Certificate fields are copied untrimmed here, while fromVerified trims them.
        if (verified != null) next = next.copy(
            accountId = verified.accountId,
            expiresAtMillis = verified.expiresAtMillis,
            licenseKey = verified.pass,
            licenseTypeCode = verified.typeCode,
            createdAt = verified.createdAt,
            licenseInfo = verified.licenseInfo,
            keyId = verified.id, trial = verified.trial,
        )
        // Saved before persistLicense, which may downgrade the record and save it a second time.
        store.save(next, withHmac = next.status == LicenseStatus.PRO)
        return persistLicense(next)
    }

    /**
     * Applies a status code to the stored record. It is ignored unless the current record is Pro
     * and belongs to [expectedCertificate].
     */
    fun applyStatus(code: Int, expectedCertificate: String) {
        synchronized(lock) {
            val current = current()
            if (current.status != LicenseStatus.PRO || current.certificate != expectedCertificate) return
            // Codes 1 and 2 both mean expired; any code outside 0 to 4 becomes UNKNOWN.
            val status = when (code) {
                0 -> LicenseStatus.PRO
                1, 2 -> LicenseStatus.EXPIRED
                3 -> LicenseStatus.CLOCK_ANOMALY
                4 -> LicenseStatus.DEVICE_MISMATCH
                else -> LicenseStatus.UNKNOWN
            }
            // Code 0 keeps PRO, refreshes verifiedWallMillis and clears needsUpgrade.
            if (status == LicenseStatus.PRO) {
                val next = current.copy(nativeVerifiedAtMillis = clock(), needsUpgrade = false)
                store.save(next, withHmac = true)
                persistLicense(next)
                return
            }
            // Code 1 also marks that an upgrade is needed.
            val next = current.copy(status = status, needsUpgrade = code == 1)
            store.save(next, withHmac = true)
            persistLicense(next)
        }
    }

    fun clearIfMatches(certificate: String): Boolean = synchronized(lock) {
        // The untrimmed stored token must equal certificate; on a mismatch nothing is cleared and
        // false is returned.
        if (current().certificate != certificate) return false
        clear()
        true
    }

    /**
     * Publishes next to LicenseGate, then turns a PRO record into EXPIRED when its trimmed
     * certificate equals LicenseGate.expiredCertificate. An empty token never matches. Returns the record finally
     * published.
     */
    fun persistLicense(next: LicenseState2): LicenseState2 {
        LicenseGate.primary.refreshLicense(next)
        var state = next
        if (state.status == LicenseStatus.PRO) {
            val token = state.certificate
            val sharedToken = token.trim()
            val expired = LicenseGate.expiredCertificate
            if (sharedToken.isNotEmpty() && sharedToken == expired) {
                state = state.copy(status = LicenseStatus.EXPIRED)
                store.save(state, withHmac = false)
                LicenseGate.primary.refreshLicense(state)
                // A failing cache callback is only logged, so the EXPIRED downgrade still stands.
                val failure = runCatching { LicenseGate.cache?.invoke() }.exceptionOrNull()
                if (failure != null) LicenseGate.logWarning("The renewal the engine's lease asked for could not be queued", failure)
            }
        }
        return state
    }

    fun resetFailureAndPersist(next: LicenseState2): LicenseState2 {
        // Drops any stored last failure status, both in memory and in preferences, before
        // publishing.
        val failureStatus = FailureStatusStore.failureStatus
        val prefs = FailureStatusStore.preferences
        if (prefs?.contains("last_failure_status") == true)
            prefs.edit().remove("last_failure_status").apply()
        failureStatus.value = null
        return persistLicense(next)
    }

    /**
     * Drops an activation of [licenseId] that was left pending (a key id with no certificate)
     * when the licence screen went away; any other record is kept. Returns whether it was dropped.
     */
    fun release(licenseId: String): Boolean = synchronized(lock) {
        val current = current()
        if (licenseId.isBlank() || current.keyId != licenseId || current.certificate.isNotBlank()) return false
        clear()
        true
    }

    fun clear(): LicenseState2 = synchronized(lock) {
        // The preferences are cleared under the store's own monitor.
        store.clear()
        // Returns a default LicenseState2 once publishing finishes.
        resetFailureAndPersist(LicenseState2())
    }

    fun revoke(): LicenseState2 = synchronized(lock) {
        val next = LicenseState2(status = LicenseStatus.REVOKED)
        // Unlike the other saves, this one stores no record HMAC.
        store.save(next, withHmac = false)
        resetFailureAndPersist(next)
    }

    /**
     * A record that cannot be read (no native library to name the store, no Keystore key, a
     * failed authentication), like no stored data, yields a default LicenseState2.
     */
    fun current(): LicenseState2 = runCatching { store.read() }.getOrDefault(LicenseState2())

    /**
     * Stores the certificate of a VALID [verdict] and returns the resulting record.
     * Returns null when [verifiedToken] is given and differs from the stored token.
     *
     * @throws IllegalArgumentException unless the verdict is VALID and carries a certificate
     */
    fun restore(
        verifiedToken: String?,
        verdict: LicenseVerdict,
    ): LicenseState2? = synchronized(lock) {
        val certificate = verdict.certificate
        require(verdict.state == LicenseState.VALID && certificate != null) {
            "Only a VALID certificate is stored"
        }
        // A null verifiedToken skips the token check entirely.
        if (verifiedToken != null && current().certificate != verifiedToken) return@synchronized null
        fromVerified(this, certificate, verdict.highWaterMark)
    }

    companion object {
        /**
         * Held in the companion, so every LicenseManager instance serializes on this one lock.
         */
        private val lock = Any()

        private fun fromVerified(manager: LicenseManager, verified: VerifiedCertificate, highWaterMark: Long): LicenseState2 {
            val verifiedAt = manager.clock()
            val verifiedWallAt = manager.clock()
            // Re-entered when called from activate or restore, which already hold this lock.
            return synchronized(lock) {
                // highWaterMark is clamped at 0, then multiplied by 1000: 1700 becomes 1,700,000
                // and -5 becomes 0.
                val next = LicenseState2(
                    status = LicenseStatus.PRO,
                    certificate = verified.certificate.trim(),
                    accountId = verified.accountId.trim(),
                    expiresAtMillis = verified.expiresAtMillis,
                    licenseKey = verified.pass.trim(),
                    licenseTypeCode = verified.typeCode,
                    createdAt = verified.createdAt.trim(),
                    licenseInfo = verified.licenseInfo.trim(),
                    lastVerifiedAtMillis = verifiedAt,
                    nativeVerifiedAtMillis = verifiedWallAt,
                    maxSeenAtMillis = 1000L * highWaterMark.coerceAtLeast(0L),
                    keyId = verified.id.trim(),
                    trial = verified.trial,
                )
                manager.store.save(next, withHmac = true)
                manager.resetFailureAndPersist(next)
            }
        }
    }
}
