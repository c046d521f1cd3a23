/*
 * Holds one activated license record as an immutable value: device details, last-seen data,
 * timestamps and its [LicenseStatus]. Nullable fields may be absent.
 */
package app.license

data class ChuteActivatedLicense(
    val id: String,
    val typeCode: Int,
    val isCurrent: Boolean,
    val deviceName: String?,
    val deviceModel: String?,
    val deviceModelName: String?,
    val osVersion: String?,
    val lastIpMasked: String?,
    val lastCountry: String?,
    val lastAppVersion: String?,
    val lastSeenAtMillis: Long,
    val createdAt: String,
    val expiresAtMillis: Long,
    val info: String,
    val status: LicenseStatus,
)
