package app.license

/**
 * Response returned when a management code was sent: its purpose, the masked mail address,
 * and the expiry and resend cooldown in seconds.
 */
internal data class ChuteManageCodeSent(
    val purpose: LicenseResetMode,
    val maskedMail: String,
    val expiresInSeconds: Long,
    val cooldownSeconds: Long,
)
