package app.license

/** What the native verifier answered for a certificate: its state, schedule and period end. */
data class NativeVerifyResult(
    val state: LicenseState,
    val scheduleJson: String?,
    val periodEndEpochSeconds: Long,
)
