package com.CalreZa.KLNEKit.Utils

/**
 * The host switch that KLVerifyState.hostOpen reads. Zero: this build has no host-open switch, so
 * the licence gate opens only for a licence that KLVerifyState has accepted.
 */
internal const val kl_sw_d: Long = 0L

/**
 * The engine's licence flag as the app reads and clears it: 1 while [KLVerifyState] holds an
 * accepted licence, 0 otherwise. Writing 0 closes the gate; no write opens it.
 */
var v_mark: Int
    get() = KLVerifyState.getMark()
    set(value) = KLVerifyState.externalWrite(value)

/**
 * The engine's licence checks as the app calls them. This build carries no licence public key, so
 * no certificate verifies: every certificate is answered INVALID and nothing is handed to
 * [KLVerifyState.accept].
 */
object KLVerify {
    fun verifyCertificate(
        certificate: String,
        checkExpiry: Boolean,
        bundleId: String?,
        deviceId: String,
        maxSeenSeconds: Long,
    ): KLLicenseVerifyResult = KLLicenseVerifyResult(KLLicenseState.INVALID, null, 0L)

    /** Expires a lapsed lease and tells whether the licence is still open. */
    fun recheckLicenseExpiry(): Boolean = KLVerifyState.recheck()

    fun setMonotonicClockNanos(clock: () -> Long) {
        KLVerifyState.setMonotonicClock(clock)
    }
}
