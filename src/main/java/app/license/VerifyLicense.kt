package app.license

fun LicenseVerifier.verifyLicense(
    certificate: String,
    nowEpochMillis: Long,
): VerifiedCertificate {
    val verdict =
        verify(
            CertificateCheck(
                6,
                certificate,
                nowEpochMillis,
            ))
    // The certificate is returned only for the states in transferableStates. A null certificate in
    // one of those states still throws.
    val transferable = verdict.state in transferableStates
    val certificate = verdict.certificate.takeIf { transferable }
    return certificate ?: throw LicenseArgumentException(
        when (verdict.state.ordinal) {
            0 -> LicenseReason.NOT_AUTHORIZED
            1 -> LicenseReason.NEEDS_UPGRADE
            2 -> LicenseReason.EXPIRED
            3 -> LicenseReason.CLOCK_ANOMALY
            4 -> LicenseReason.DEVICE_MISMATCH
            5 -> LicenseReason.INVALID
            else -> throw NoWhenBranchMatchedException()
        },
        "License certificate cannot be used: ${verdict.state}",
    )
}

private val transferableStates =
    setOf(
        LicenseState.VALID,
        LicenseState.NEEDS_UPGRADE,
        LicenseState.EXPIRED,
        LicenseState.CLOCK_ANOMALY,
    )
