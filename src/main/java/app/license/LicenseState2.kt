package app.license

/**
 * The stored licence record, field for field as the record codec keeps it. The default record is
 * FREE with no certificate.
 */
data class LicenseState2(
    val status: LicenseStatus = LicenseStatus.FREE,
    val certificate: String = "",
    val accountId: String = "",
    val expiresAtMillis: Long = 0L,
    val lastVerifiedAtMillis: Long = 0L,
    val licenseKey: String = "",
    val licenseTypeCode: Int = 0,
    val createdAt: String = "",
    val licenseInfo: String = "",
    val maxSeenAtMillis: Long = 0L,
    val nativeVerifiedAtMillis: Long = 0L,
    val keyId: String = "",
    val trial: Boolean = false,
    val needsUpgrade: Boolean = false,
) {
    /** A certificate expiring at 0 never expires. */
    fun isExpiredAt(now: Long): Boolean = expiresAtMillis > 0L && now >= expiresAtMillis

    /** The clock stands before a time this record has already seen, or the record says so. */
    fun isClockAnomaly(now: Long): Boolean =
        status == LicenseStatus.CLOCK_ANOMALY || (maxSeenAtMillis > 0L && now < maxSeenAtMillis)

    fun isExpiredLicense(now: Long): Boolean = status == LicenseStatus.EXPIRED || isExpiredAt(now)

    /** PRO with a certificate, unexpired and with a sane clock at [now]. */
    fun isLicensed(now: Long): Boolean =
        status == LicenseStatus.PRO && certificate.isNotBlank() && !isExpiredAt(now) && !isClockAnomaly(now)

    /** A record that holds a certificate the server could renew. */
    fun hasUsableStatus(): Boolean = certificate.isNotBlank() && status != LicenseStatus.REVOKED

    fun getMaxSeenSeconds(): Long = maxSeenAtMillis / 1000L

    /** The latest time this record has seen, in seconds, as the verifier takes it. */
    fun highWaterMark(): Long = maxSeenAtMillis / 1000L

    /** The account's mail as the record keeps it (its account id). */
    val email: String get() = accountId

    /** The id of this device's activation (the record's key id). */
    val deviceId: String get() = keyId

    /** This device's model. */
    val deviceModel: String get() = android.os.Build.MODEL.orEmpty()

    /** A key was entered but no certificate has been issued for it yet. */
    val pending: Boolean get() = licenseKey.isNotBlank() && certificate.isBlank()

    /** A key or a certificate is held for this device. */
    fun isActivated(): Boolean = licenseKey.isNotBlank() || certificate.isNotBlank()

    /** The record names an account. */
    fun hasAccount(): Boolean = accountId.isNotBlank()
}
