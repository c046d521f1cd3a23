/*
 * Pairs a license state with the verified certificate, or null, and a high-water mark.
 */
package app.license

data class LicenseVerdict(val state: LicenseState, val certificate: VerifiedCertificate?, val highWaterMark: Long) {
    override fun toString(): String =
        "ChuteCertificateVerdict(state=$state, certificate=$certificate, highWaterMark=$highWaterMark)"
}
