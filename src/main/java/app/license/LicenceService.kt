package app.license

import app.util2.verifyStoredCertificate
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Network-facing licence operations. */
internal class LicenceService(
    private val repository: LicenseManager,
    private val apiClient: LicenseClient,
    private val certificateVerifier: LicenseVerifier = LicenseVerifier(),
    private val work: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Sends a logout request for the session identified by [manageToken]. Failures are caught and
     * ignored.
     */
    suspend fun logout(manageToken: String) {
        // runCatching catches every Throwable, including cancellation, so nothing thrown by the
        // request reaches the caller.
        runCatching {
            apiClient.postForm("/account/manage/logout", mapOf("manage_token" to manageToken))
        }
    }

    /** Verifies a newly issued certificate against [highWaterMark] and its nonce and returns the verdict. */
    @Throws(CertificateRejectedException::class)
    fun verifyLicence(issued: IssuedCertificate, highWaterMark: Long): LicenseVerdict {
        val expectedNonce = issued.nonce
        val verified = certificateVerifier.verify(
            CertificateCheck(
                highWaterMark = highWaterMark,
                certificate = issued.certificate,
                expectedNonce = expectedNonce,
                fromServer = true,
            ),
        )
        // A VALID state with a null certificate is still rejected.
        if (verified.state != LicenseState.VALID || verified.certificate == null) {
            throw CertificateRejectedException(verified.state, nonceMismatch = false)
        }
        // The nonce is compared here as well as in the verifier. An empty expected nonce always
        // rejects. nonceMismatch separates this case from a failed verification.
        if (expectedNonce.isEmpty() || verified.certificate.nonce != expectedNonce) {
            throw CertificateRejectedException(verified.state, nonceMismatch = true)
        }
        return verified
    }

    /** Returns the verified stored certificate, or null when it is missing or fails verification. */
    fun fetchCertificate(state: LicenseState2): VerifiedCertificate? {
        // Both a blank certificate and a verification failure give null. Nothing is thrown.
        if (state.certificate.isBlank()) return null
        return runCatching {
            verifyStoredCertificate(certificateVerifier, state.certificate, state.highWaterMark())
        }.getOrNull()
    }

    /** Marks the entry for [currentLicenseId] as current without changing any other entry. */
    fun markEntryAsCurrent(entries: List<ActivatedLicense>, currentLicenseId: String?): List<ActivatedLicense> {
        // A null or blank ID returns the same list. Entries that are already current, including
        // those with other IDs, are left unchanged.
        if (currentLicenseId.isNullOrBlank()) return entries
        return entries.map { entry ->
            if (!entry.isCurrent && entry.licenseId == currentLicenseId) entry.copy(isCurrent = true) else entry
        }
    }

    /** Requires a signed certificate in the repository for certificate-authenticated calls. */
    private fun requireCertificate(): VerifiedCertificate {
        val state = repository.current()
        if (state.certificate.isBlank()) throw IllegalArgumentException("No license certificate is available")
        return verifyStoredCertificate(certificateVerifier, state.certificate, state.highWaterMark())
    }
}
