/*
 * Coordinates license operations between a stored LicenseState, a remote license API and a
 * certificate parser. Most operations read the current state from the repository, parse its
 * certificate into an id and pass, and send those credentials to the API. Activation starts from a
 * mail and key instead. A certificate returned by the API is parsed and handed to
 * repository.update, and the result of that call becomes the returned state.
 */
package app.license

import app.ui.SuspendTask

class LicenseService(
    private val repository: ConfigSource,
    private val apiClient: LicenseApi,
    private val certificateVerifier: LicenseVerifier,
) {
    @Throws(LicenseCheckException::class)
    fun syncCertificate(task: SuspendTask): Any? {
        val currentState: LicenseState = repository.current()
        val certificate = currentState.certificate
        // A blank certificate means no license is stored, so there are no credentials to send and
        // the call fails.
        if (certificate.isBlank()) {
            throw IllegalArgumentException("No license certificate is available")
        }

        val verification: LicenseVerifier.Verification = certificateVerifier.parseLicense(certificate)
        val licenseId = verification.id
        val licensePass = verification.pass

        return apiClient.listPasses(licenseId, licensePass, task)
    }

    suspend fun refreshLicense(): LicenseState {
        val currentState = repository.current()
        val certificate = currentState.certificate
        if (certificate.isBlank()) return currentState

        val verification = certificateVerifier.parseLicense(certificate)
        val licenseId = verification.id
        val licensePass = verification.pass
        val refreshedCertificate: String = apiClient.fetchLicenseById(licenseId, licensePass)
        // The repository is read again after the network call because the stored certificate may
        // have changed while the fetch was suspended. If it did, the fetched certificate belongs
        // to the old license and is dropped, so a newer activation is not overwritten.
        val latestState: LicenseState = repository.current()

        if (latestState.certificate != certificate) return latestState

        val refreshedVerification: LicenseVerifier.Verification = certificateVerifier.parseLicense(refreshedCertificate)

        return repository.update(refreshedVerification)
    }

    suspend fun activateLicense(mail: String, key: String): LicenseState {
        if (mail.isBlank()) {
            throw IllegalArgumentException("License mail is blank")
        }
        // Blank input is rejected before trimming, so "  " fails while " a@b " is sent as "a@b".
        val activationMail = mail.trim()

        if (key.isBlank()) {
            throw IllegalArgumentException("License key is blank")
        }
        val licenseKey = key.trim()
        val certificate: String = apiClient.fetchLicenseByMail(activationMail, licenseKey)
        val verification = certificateVerifier.parseLicense(certificate)

        return repository.update(verification)
    }

    suspend fun fetchAccountLicense(): LicenseState {
        val certificate = repository.current().certificate
        if (certificate.isBlank()) return repository.empty()

        val verification: LicenseVerifier.Verification = certificateVerifier.parseLicense(certificate)
        val licenseId = verification.id
        val licensePass = verification.pass

        // The response is not read. Only the id and pass parsed from the stored certificate are
        // sent to the endpoints host.
        apiClient.request(
            baseUrl = apiClient.endpoints.host,
            params = mapOf(
                "id" to licenseId,
                "pass" to licensePass
            ),
        )
        return repository.empty()
    }
}
