/*
 * Holds one code request's purpose, masked mail, cooldown end and change.
 */
package app.ui5

import app.license.LicenseResetMode
import app.util2.ChangeInfo

data class CodeRequest(
    val purpose: LicenseResetMode,
    val maskedMail: String?,
    val cooldownUntilMillis: Long,
    val change: ChangeInfo?,
)
