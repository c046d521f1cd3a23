/*
 * Runs two account actions through LicenceService. After each one, it revokes the stored license
 * locally unless the stored certificate changed meanwhile.
 */
package app.license

class ResetLicenseAction(
    private val service: LicenceService,
    private val code: String,
) {
    suspend fun resetLicense(): LicenseState2 {
        val snap = service.repository.current()
        val cert = service.requireCertificate()
        service.apiClient.postForm("/account/manage/reset_license", mapOf(
            "id" to cert.id,
            "pass" to cert.pass,
            "code" to code.trim(),
        ))
        val repo = service.repository
        // If the stored certificate changed during the post, that newer state is returned.
        // Otherwise the license is revoked.
        return if (repo.current().certificate != snap.certificate) repo.current() else repo.revoke()
    }

    suspend fun revokeAll(): ManagedDevices? {
        val snap = service.repository.current()
        val result = service.apiClient.revokeAll(code)
        // Revokes only when a certificate existed before the call and is still the same one
        // afterwards.
        if (snap.certificate.isNotBlank() && service.repository.current().certificate == snap.certificate) {
            service.repository.revoke()
        }
        return result
    }
}
